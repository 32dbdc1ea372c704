/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.renvodor.rpc.car360;

public class SimpleJSONRPC {
}
