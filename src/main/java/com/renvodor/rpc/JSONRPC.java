/*
 * Declares a class with no fields or methods, so it holds no state.
 */
package com.renvodor.rpc;

public class JSONRPC {

}
