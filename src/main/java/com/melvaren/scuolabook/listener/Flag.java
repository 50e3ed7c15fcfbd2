/*
 * Declares no methods, so implementing it only marks a class by type.
 */
package com.melvaren.scuolabook.listener;

public interface Flag {
}
