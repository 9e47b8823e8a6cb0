/*
 * Turns the bytes of a dataflow XML into a DOM document.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import org.w3c.dom.Document;

public interface DataflowConfigurationProvider {

	Document parseDataflowXML(byte[] xml) throws DataflowConfigurationException;
}
