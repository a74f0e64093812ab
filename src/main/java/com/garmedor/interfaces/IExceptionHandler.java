package com.garmedor.interfaces;

public interface IExceptionHandler {
	/** @return true when handled */
	boolean handleException(Throwable e);
}
