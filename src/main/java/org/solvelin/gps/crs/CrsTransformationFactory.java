/*
 * Picks a coordinate transformation between two projections, preferring one listed in per-source
 * property files under the plugin's crs directory. getSensibleTransformation splits both EPSG
 * codes and asks getTransDb for the source's table. When the target code is listed there, it
 * builds the stored CRS and takes that CRS's transformation to the target; otherwise it uses the
 * source's own transformation. toProjected and toGeographic take their source from the
 * config.trans defaults and then follow the same path.
 */
package org.solvelin.gps.crs;

import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.crs.CRSFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.cresques.cts.ICoordTrans;
import org.cresques.cts.IProjection;

public class CrsTransformationFactory {

	public static ICoordTrans getSensibleTransformation(IProjection sourceCRS,
			IProjection targetCRS) {
		if (sourceCRS.getAbrev().startsWith("EPSG")
				&& targetCRS.getAbrev().startsWith("EPSG")) {
			String[] sourceCodeParts = sourceCRS.getAbrev().split(":");
			String[] targetCodeParts = targetCRS.getAbrev().split(":");
			// Both abbreviations must read "EPSG:<code>" with exactly one colon; for EPSG:23030 to
			// EPSG:4326 the table of 23030 is searched for the key 4326.
			if (sourceCodeParts.length == 2 && targetCodeParts.length == 2) {
				String sourceCode = sourceCodeParts[1];
				String targetCode = targetCodeParts[1];
				Properties trans = getTransDb(sourceCode);
				if (trans.containsKey(targetCode)) {
					String transformationString = trans.getProperty(targetCode);
					// If the stored string can't be parsed or yields no transformation, the
					// exception is swallowed and control drops to the plain source transformation
					// below.
					try {
						IProjection projAndTrans = CRSFactory
								.getCRS(transformationString);
						return projAndTrans.getCT(targetCRS);
					} catch (Exception e) {

					}
				}

			}
		}
		// Reached for non-EPSG or malformed codes, for targets the table doesn't list, and when
		// the stored entry fails.
		return sourceCRS.getCT(targetCRS);
	}

	/**
	 * "user_<code>.trans" takes precedence over "<code>.trans", whose entries count for the targets
	 * that the user file leaves out. If neither can be read, an empty set is returned, so callers
	 * fall back.
	 */
	protected static Properties getTransDb(String sourceCode) {
		// An instance is created only so PluginServices can find this plugin and its base
		// directory.
		String pluginBaseDir = PluginServices
				.getPluginServices(new CrsTransformationFactory())
				.getClassLoader().getBaseDir();
		File f = new File(pluginBaseDir + File.separator + "crs"
				+ File.separator + "user_" + sourceCode + ".trans");

		if (!f.exists()) {
			f = new File(pluginBaseDir + File.separator + "crs"
					+ File.separator + sourceCode + ".trans");
		}
		Properties trans = new Properties();
		try {
			File d = new File(pluginBaseDir + File.separator + "crs"
					+ File.separator + sourceCode + ".trans");
			// When f is the user file, the default file is loaded first so that user entries
			// overwrite defaults with the same key.
			if (!f.equals(d) && d.exists()) {
				try (InputStream dis = new BufferedInputStream(new FileInputStream(d))) {
					trans.load(dis);
				}
			}
			// When no user file exists, f equals d, so the default file is read here, and only
			// once.
			try (InputStream fis = new BufferedInputStream(new FileInputStream(f))) {
				trans.load(fis);
			}

		} catch (FileNotFoundException e) {
			PluginServices.getLogger().warn(
					"Unable to find preferred transformations for EPSG:"
							+ sourceCode);
		} catch (IOException e) {
			PluginServices.getLogger().warn(
					"Unable to find preferred transformations for EPSG:"
							+ sourceCode);
		}
		return trans;
	}

	/**
	 * Starts from the geographic default in config.trans, or from EPSG:4326 when that file can't
	 * be opened, and transforms into the given projected CRS.
	 */
	public static ICoordTrans toProjected(IProjection projectedCRS) {
		String crsStr;
		Properties config = getConfig();
		if (config != null) {
			crsStr = (String) config.get("defaultGeographicCRS");
		} else {
			crsStr = "EPSG:4326";
		}
		IProjection sourceCRS = CRSFactory.getCRS(crsStr);
		return getSensibleTransformation(sourceCRS, projectedCRS);
	}

	/**
	 * Mirrors toProjected: it starts from the projected default, or EPSG:23030 without a config
	 * file, and transforms into the given geographic CRS.
	 */
	public static ICoordTrans toGeographic(IProjection geographicCRS) {
		String crsStr;
		Properties config = getConfig();
		if (config != null) {
			crsStr = (String) config.get("defaultProjectedCRS");
		} else {
			crsStr = "EPSG:23030";
		}
		IProjection sourceCRS = CRSFactory.getCRS(crsStr);
		return getSensibleTransformation(sourceCRS, geographicCRS);
	}

	private static Properties getConfig() {
		Properties config = null;
		String pluginBaseDir = PluginServices
				.getPluginServices(new CrsTransformationFactory())
				.getClassLoader().getBaseDir();
		File f = new File(pluginBaseDir + File.separator + "crs"
				+ File.separator + "config.trans");
		try (InputStream fis = new BufferedInputStream(
					new FileInputStream(f))) {
			// config is created only after the file opens, so null means the file couldn't be
			// opened; a read error after that point returns a partly loaded set.
			config = new Properties();
			config.load(fis);
		} catch (FileNotFoundException e) {
			PluginServices.getLogger().warn(
					"Unable to find transformation config file: "
							+ f.getAbsolutePath());
		} catch (IOException e) {
			PluginServices.getLogger().warn(
					"Error reading transformation config file: "
							+ f.getAbsolutePath());
		}
		return config;
	}

}
