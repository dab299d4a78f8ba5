/*
 * Declares an abstract printer type that adds nothing to BasePrinter.
 */
package com.melbebex.www.jcprintersdk;

public abstract class AbstractPrinter extends BasePrinter{
}
