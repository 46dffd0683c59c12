/*
 * A checked exception type that carries no extra fields or constructors.
 */
package com.zenlerio.jio.jiocore.utils.network;

public class NetworkException extends Exception {
}
