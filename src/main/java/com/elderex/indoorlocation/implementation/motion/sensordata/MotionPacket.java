/*
 * Gathers up to twenty-one CourseEstimate values into one immutable packet and renders them as a
 * single string. Callers fill slots on a Builder through chained setters, then call build, which
 * hands the builder to the private constructor to copy each slot into a public final field. Any
 * slot left unset stays null, and toString skips it, so a packet can carry any subset of the
 * slots.
 */
package com.elderex.indoorlocation.implementation.motion.sensordata;

public class MotionPacket{

    @Override
    public String toString() {
        // Appends each non-null slot's own string with no separator between them, so an empty
        // packet yields "" and the parts run together.
        StringBuilder sb = new StringBuilder();
        // The order is fixed and is not alphabetical: L, N, O, M, P, Q, R, S, T, U and K come
        // first. For example, a packet with only partA and partL set prints partL's text and then
        // partA's.
        if(partL != null)sb.append(partL.toString());
        if(partN != null)sb.append(partN.toString());
        if(partO != null)sb.append(partO.toString());
        if(partM != null)sb.append(partM.toString());
        if(partP != null)sb.append(partP.toString());
        if(partQ != null)sb.append(partQ.toString());
        if(partR != null)sb.append(partR.toString());
        if(partS != null)sb.append(partS.toString());
        if(partT != null)sb.append(partT.toString());
        if(partU != null)sb.append(partU.toString());
        if(partK != null)sb.append(partK.toString());

        // A through J follow the first group in plain letter order, so reordering these lines
        // changes the output string.
        if(partA != null)sb.append(partA.toString());
        if(partB != null)sb.append(partB.toString());
        if(partC != null)sb.append(partC.toString());
        if(partD != null)sb.append(partD.toString());
        if(partE != null)sb.append(partE.toString());
        if(partF != null)sb.append(partF.toString());
        if(partG != null)sb.append(partG.toString());
        if(partH != null)sb.append(partH.toString());
        if(partI != null)sb.append(partI.toString());
        if(partJ != null)sb.append(partJ.toString());

        return sb.toString();
    }

    /**
     * Mutable staging object. Every slot starts null, and build can be called at any time, even
     * before any setter runs.
     */
    public static class Builder
    {
        /**
         * Each field here mirrors the final field of the same name in MotionPacket. The
         * constructor reads these fields directly, which works because the nested class is in the
         * same outer class.
         */
        private CourseEstimate partA;
        private CourseEstimate partB;
        private CourseEstimate partC;
        private CourseEstimate partD;
        private CourseEstimate partE;
        private CourseEstimate partF;
        private CourseEstimate partG;
        private CourseEstimate partH;
        private CourseEstimate partI;
        private CourseEstimate partJ;
        private CourseEstimate partK;
        private CourseEstimate partL;
        private CourseEstimate partM;
        private CourseEstimate partN;
        private CourseEstimate partO;
        private CourseEstimate partP;
        private CourseEstimate partQ;
        private CourseEstimate partR;
        private CourseEstimate partS;
        private CourseEstimate partT;
        private CourseEstimate partU;

        public Builder(){}

        /**
         * Each setter stores its argument, null included, and returns this so that calls can be
         * chained. Calling a setter again for the same slot replaces the earlier value.
         */
        public Builder setPartA(CourseEstimate val) {partA = val; return this;}
        public Builder setPartB(CourseEstimate val) {partB = val; return this;}

        public Builder setPartK(CourseEstimate val) {this.partK = val; return this;}

        public Builder setPartM(CourseEstimate val) {this.partM = val; return this;}

        public Builder setPartC(CourseEstimate partC) {this.partC = partC; return this;}

        public Builder setPartD(CourseEstimate partD) {
            this.partD = partD;
            return this;
        }

        public Builder setPartI(CourseEstimate partI) {
            this.partI = partI;
            return this;
        }

        public Builder setPartL(CourseEstimate partL) {
            this.partL = partL;
            return this;
        }

        public Builder setPartG(CourseEstimate partG) {
            this.partG = partG;
            return this;
        }

        public Builder setPartH(CourseEstimate partH) {
            this.partH = partH;
            return this;
        }

        public Builder setPartE(CourseEstimate partE) {
            this.partE = partE;
            return this;
        }

        public Builder setPartF(CourseEstimate partF) {
            this.partF = partF;
            return this;
        }

        public Builder setPartQ(CourseEstimate partQ) {
            this.partQ = partQ;
            return this;
        }

        public Builder setPartS(CourseEstimate partS) {
            this.partS = partS;
            return this;
        }

        public Builder setPartU(CourseEstimate partU) {
            this.partU = partU;
            return this;
        }

        public Builder setPartN(CourseEstimate partN) {this.partN = partN;return this;}
        public Builder setPartO(CourseEstimate partO) {this.partO = partO;return this; }
        public Builder setPartJ(CourseEstimate partJ) {this.partJ = partJ;return this;}
        public Builder setPartP(CourseEstimate partP) {this.partP = partP;return this;}
        public Builder setPartR(CourseEstimate partR) {this.partR = partR;return this;}
        public Builder setPartT(CourseEstimate partT) {this.partT = partT;return this;}
        /**
         * Creates a new packet from the builder's current values. Later setter calls on the same
         * builder do not change packets that were already built, because the packet holds its own
         * final fields.
         */
        public MotionPacket build()
        {
            return new MotionPacket(this);
        }
    }

    /**
     * These fields are public and final, so code reads them directly. The references cannot be
     * reassigned, but the CourseEstimate objects they point to are the same instances that were
     * passed to the builder.
     */
    public final CourseEstimate partA;
    public final CourseEstimate partB;
    public final CourseEstimate partC;
    public final CourseEstimate partD;
    public final CourseEstimate partE;
    public final CourseEstimate partF;
    public final CourseEstimate partG;
    public final CourseEstimate partH;
    public final CourseEstimate partI;
    public final CourseEstimate partJ;
    public final CourseEstimate partK;
    public final CourseEstimate partL;
    public final CourseEstimate partM;
    public final CourseEstimate partN;
    public final CourseEstimate partO;
    public final CourseEstimate partP;
    public final CourseEstimate partQ;
    public final CourseEstimate partR;
    public final CourseEstimate partS;
    public final CourseEstimate partT;
    public final CourseEstimate partU;

    /**
     * The constructor is private, so building through Builder is the only way to create a packet.
     * Each assignment copies a reference rather than the CourseEstimate object itself, and a slot
     * that was never set comes through as null.
     */
    private MotionPacket(Builder builder)
    {
        this.partA = builder.partA;
        this.partB = builder.partB;
        this.partC = builder.partC;
        this.partD = builder.partD;
        this.partE = builder.partE;
        this.partF = builder.partF;
        this.partG = builder.partG;
        this.partH = builder.partH;
        this.partI = builder.partI;
        this.partJ = builder.partJ;
        this.partK = builder.partK;
        this.partL = builder.partL;
        this.partM = builder.partM;
        this.partN = builder.partN;
        this.partO = builder.partO;
        this.partP = builder.partP;
        this.partQ = builder.partQ;
        this.partR = builder.partR;
        this.partS = builder.partS;
        this.partT = builder.partT;
        this.partU = builder.partU;
    }
}
