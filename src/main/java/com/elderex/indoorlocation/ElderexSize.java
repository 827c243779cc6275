/*
 * Holds a nullable height and width, where null means the value is absent; the two-argument
 * constructor takes width before height.
 */
package com.elderex.indoorlocation;

public class ElderexSize {
    public Double height;
    public Double width;

    public Double getHeight() {
        return height;
    }

    public Double getWidth() {
        return width;
    }

    public ElderexSize() {
    }

    public ElderexSize(Double width, Double height) {
        this.width = width;
        this.height = height;
    }
}
