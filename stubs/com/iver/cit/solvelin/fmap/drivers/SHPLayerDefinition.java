/* Stand-in for the solveLin host's shapefile layer definition (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.drivers;

import java.io.File;

import org.cresques.cts.IProjection;

/**
 * The definition of a layer kept in a shapefile, with the file.
 */
public class SHPLayerDefinition implements ILayerDefinition {
	private String name;
	private int shapeType;
	private FieldDescription[] fieldsDesc = new FieldDescription[0];
	private IProjection projection;
	private File file;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getShapeType() {
		return shapeType;
	}

	public void setShapeType(int shapeType) {
		this.shapeType = shapeType;
	}

	public FieldDescription[] getFieldsDesc() {
		return fieldsDesc;
	}

	public void setFieldsDesc(FieldDescription[] fieldsDesc) {
		this.fieldsDesc = fieldsDesc;
	}

	public IProjection getProjection() {
		return projection;
	}

	public void setProjection(IProjection projection) {
		this.projection = projection;
	}

	/** The .shp file. */
	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
