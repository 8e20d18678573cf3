package org.solvelin.gps.driver.exceptions;

/**
 * This exception is launched when the gps drivers has received
 * a set of parameters that are not supported by the GPS device.
 */
public class IncompatibleGPSParameterSetException extends Exception {

}
