package com.lanteza.wms.amf;

/**
 * Stand-in for the host's scratch AMF object that the writers take; this host's writers need none of it.
 */
public class AMFObj
{
}
