/*
 * Declares an empty class with no fields or methods.
 */
package com.ixvabex.imoce.question;

public class MessageEvent {
}
