package org.dornenor.simphy;

/**
 * 
 * DontObfuscate is an annotation marking elements whose names should be kept by the obfuscator.
 * 
 */

public @interface DontObfuscate {

}
