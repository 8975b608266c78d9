/*
 * Handler type that MessageManager runs ahead of the regular handlers on broadcasts.
 */
package com.cs.framework.core.message;

public interface IMessageFilter extends IMessageHandler {

}
