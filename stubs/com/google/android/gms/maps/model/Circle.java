package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Circle (play-services-maps is not served): a circle in metres kept by
 * the stand-in GoogleMap until it is removed.
 */
public final class Circle {

    private final List<Circle> owner;
    private double radius;

    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.radius = options.radius;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    /** nothing is drawn, so a hidden circle differs in nothing */
    public void setVisible(boolean visible) {
    }

    public void remove() {
        owner.remove(this);
    }
}
