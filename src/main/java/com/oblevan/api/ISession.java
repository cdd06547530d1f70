package com.oblevan.api;

public interface ISession {
	
	/**
	 * This function returns the IntegrationPoint object containing the session.
	 */
	public abstract IntegrationPoint getIntegrationPoint();
}
