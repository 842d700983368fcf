/*
 * Single-method contract: parse() builds and returns a Route.
 */
package com.mibenix.taxiseguro.taxsur.driver.routing;

public interface Parser 
{
    Route parse();
}
