package com.lanteza.wms.module;

/**
 * Stand-in for the host's core module; only its class is named, as the name of the event logger.
 */
public class ModuleCore
{
}
