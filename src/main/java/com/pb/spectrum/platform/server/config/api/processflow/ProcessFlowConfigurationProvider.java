/*
 * Turns the bytes of a process flow XML into a DOM document.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import org.w3c.dom.Document;

public interface ProcessFlowConfigurationProvider {

	Document parseDataflowXML(byte[] xml) throws ProcessFlowConfigurationException;
}
