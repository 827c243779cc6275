/*
 * Turns an RSSI reading into a positioning weight using a one-input Sugeno fuzzy system run by
 * fuzzylite. The engine is built from embedded FIS text and kept in static fields. Constructing
 * any instance rebuilds it for all instances, so computeWeight needs at least one constructor call
 * first.
 */
package com.elderex.indoorlocation.implementation.fuzzy;

import com.fuzzylite.Engine;
import com.fuzzylite.imex.FisImporter;
import com.fuzzylite.variable.InputVariable;
import com.fuzzylite.variable.OutputVariable;

public class RssiFuzzyWeighter {
    private static Engine engine;
    private static InputVariable inputVariable;
    private static OutputVariable outputVariable;

    /**
     * Each construction replaces the shared engine and variables, so a later instance resets the
     * state that earlier ones read.
     */
    public RssiFuzzyWeighter() {
        initEngine();
    }


    private static void initEngine() {
        FisImporter importer = new FisImporter();
        // Five Gaussian sets over RSSI each fire one rule with a constant output of 0, 1, 4, 16 or
        // 128, and weighted-average defuzzification blends them. At -95 the first set dominates
        // and the weight comes out near 0.1; stronger signals move it toward 128.
        engine = importer.fromString(
                        "[System]\n" +
                        "Name='rssi_sugeno_exponential'\n" +
                        "Type='sugeno'\n" +
                        "Version=2.0\n" +
                        "NumInputs=1\n" +
                        "NumOutputs=1\n" +
                        "NumRules=5\n" +
                        "AndMethod='prod'\n" +
                        "OrMethod='probor'\n" +
                        "ImpMethod='prod'\n" +
                        "AggMethod='sum'\n" +
                        "DefuzzMethod='wtaver'\n" +
                        "\n" +
                        "[Input1]\n" +
                        "Name='rssi'\n" +
                        "Range=[-100 -50]\n" +
                        "NumMFs=5\n" +
                        "MF1='mf1':'gaussmf',[4.247 -95]\n" +
                        "MF2='mf2':'gaussmf',[4.25 -86.0204081632653]\n" +
                        "MF3='mf3':'gaussmf',[4.25 -75.7142857142857]\n" +
                        "MF4='mf4':'gaussmf',[4.25 -67.2448979591837]\n" +
                        "MF5='mf5':'gaussmf',[4.247 -55]\n" +
                        "\n" +
                        "[Output1]\n" +
                        "Name='weight'\n" +
                        "Range=[0 1]\n" +
                        "NumMFs=5\n" +
                        "MF1='mf1':'constant',[0]\n" +
                        "MF2='mf2':'constant',[1]\n" +
                        "MF3='mf3':'constant',[4]\n" +
                        "MF4='mf4':'constant',[16]\n" +
                        "MF5='mf5':'constant',[128]\n" +
                        "\n" +
                        " [Rules]\n" +
                        "1, 1 (1) : 1\n" +
                        "2, 2 (1) : 1\n" +
                        "3, 3 (1) : 1\n" +
                        "4, 4 (1) : 1\n" +
                        "5, 5 (1) : 1 "
                );

        // Index 0 is the only input and the only output that the FIS text declares.
        inputVariable = engine.getInputVariable(0);
        outputVariable = engine.getOutputVariable(0);

        StringBuilder status = new StringBuilder();
        // isReady appends any configuration problems to status, and the exception then carries
        // them.
        if (!engine.isReady(status)) {
            throw new RuntimeException("Engine not ready. "
                    + "The following errors were encountered:\n" + status.toString());
        }
    }


    public double computeWeight(Double rssi) {
        final Double clampedRssi;
        // Readings above -35 are capped at -35, and readings below the -100 range floor pass
        // through unchanged. A null rssi throws here on unboxing.
        if (rssi > -35) {
            clampedRssi = -35d;
        }
        else {
            clampedRssi = rssi;
        }
        inputVariable.setInputValue(clampedRssi);
        engine.process();
        outputVariable.defuzzify();
        Double result = outputVariable.getOutputValue();
        // When no rule fires, the weighted average has a zero denominator and yields NaN, so the
        // output range maximum is returned instead.
        if (result.isNaN()) {
            return outputVariable.getMaximum();
        }
        return result;
    }


}
