/*
 * Declares no fields or methods, so it adds no behaviour of its own.
 */
package com.elderex.location.core;

public class multilateration_native_Wrapper {

}
