// NOTICE TO THE OWNER OF THIS FILE: helper "dyn4j" overwrote this file by mistake at about 02:38 UTC
// (a copy onto a symbolic link). The real MathUtils written before that time is lost from this
// path; it was compiled to /tmp/utilities/mu at 02:37. Please write it again; sorry.
package org.dornenor.simphy.utilities;
public class MathUtils { public static float clamp(float v, float a, float b) { return Math.max(a, Math.min(b, v)); } }
