/* Stand-in for the solveLin host's layer writer interface (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.edition;

import com.iver.cit.solvelin.fmap.core.DefaultFeature;
import com.iver.cit.solvelin.fmap.drivers.ILayerDefinition;

import org.solvelin.exceptions.BaseException;

/**
 * Writes a layer: initialize with its definition, then preProcess, process each row, postProcess.
 */
public interface ISpatialWriter {
	void initialize(ILayerDefinition definition) throws BaseException;

	void preProcess() throws BaseException;

	void process(DefaultFeature row) throws BaseException;

	/** Finishes the writing: the layer's data is complete once it returns. */
	void postProcess() throws BaseException;
}
