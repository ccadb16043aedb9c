/*
 * Empty abstract base class that declares no fields or methods.
 */
package com.zalvaro.laboratory.service;

public abstract class ServiceBase {}
