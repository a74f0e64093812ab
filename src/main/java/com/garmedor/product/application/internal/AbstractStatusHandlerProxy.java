/*
 * Wraps another status handler and forwards every call unchanged to it, so the id, parameters and
 * handling all belong to the wrapped object. The proxy keeps no state of its own beyond that
 * reference.
 */
package com.garmedor.product.application.internal;

import java.util.Map;

import org.eclipse.ui.statushandlers.AbstractStatusHandler;
import org.eclipse.ui.statushandlers.StatusAdapter;

public class AbstractStatusHandlerProxy extends AbstractStatusHandler
{
	/**
	 * All reads and writes go to this object; the proxy's own inherited id and params are never
	 * used.
	 */
	private final AbstractStatusHandler delegate;

	public AbstractStatusHandlerProxy(AbstractStatusHandler delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public String getId()
	{
		return delegate.getId();
	}

	@Override
	public Object getParam(Object key)
	{
		return delegate.getParam(key);
	}

	@Override
	public Map getParams()
	{
		return delegate.getParams();
	}

	@Override
	public void handle(StatusAdapter statusAdapter, int style)
	{
		delegate.handle(statusAdapter, style);
	}

	@Override
	public void setId(String id)
	{
		delegate.setId(id);
	}

	@Override
	public void setParams(Map params)
	{
		delegate.setParams(params);
	}

}
