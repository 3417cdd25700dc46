/*
 * Declares an empty class with no fields or methods.
 */
package kd.fi.cas.sign;

public class NoSignHandler {

}
