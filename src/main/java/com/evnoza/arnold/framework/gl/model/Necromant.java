/*
 * Chained setters collect a bone's name, number and two matrix arrays, then bone() builds a Bone
 * from them and attaches it to the wrapped unit.
 */
package com.evnoza.arnold.framework.gl.model;

public class Necromant {
    public final ModelUnit unit;
    public int number;
    public String name;
    public float[] transform;
    public float[] transformLink;

    public Necromant(ModelUnit unit) {
        this.unit = unit;
    }

    /**
     * Reads the fields as they are at call time, so the setters must run first; unset fields stay
     * null or 0.
     */
    public Necromant bone() {
        Bone bone = new Bone(name, number);
        bone.setMatrices(transform, transformLink);
        unit.setBone(bone);
        return this;
    }

    public Necromant name(String name) {
        this.name = name;
        return this;
    }

    public Necromant number(int number) {
        this.number = number;
        return this;
    }

    public Necromant transform(float[] transform) {
        this.transform = transform;
        return this;
    }

    public Necromant transformLink(float[] transformLink) {
        this.transformLink = transformLink;
        return this;
    }
}
