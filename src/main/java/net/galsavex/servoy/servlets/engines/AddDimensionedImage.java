package net.galsavex.servoy.servlets.engines;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;

/**
 * Adds a png or jpg image to a sheet, anchored over one cell; the image size is given in pixels. With
 * resizeBehaviour 1 the row, with 2 the column, with 3 both are made large enough to hold the image.
 */
public class AddDimensionedImage
{
	private static final int EXPAND_ROW = 1;
	private static final int EXPAND_COLUMN = 2;

	/**
	 * Adds the image read from the URL; its type comes from the file extension.
	 * @return the picture and its anchor, or null for a type other than png, jpg or jpeg
	 */
	public PictureAndAnchor addImageToSheet(int colNumber, int rowNumber, Sheet sheet, Drawing drawing, URL imageFile, int imageWidth, int imageHeight, int resizeBehaviour) throws IOException
	{
		String path = imageFile.getPath();
		String type = path.substring(path.lastIndexOf('.') + 1);
		InputStream is = imageFile.openStream();
		try {
			return addImageToSheet(colNumber, rowNumber, sheet, drawing, IOUtils.toByteArray(is), type, imageWidth, imageHeight, resizeBehaviour);
		} finally {
			is.close();
		}
	}

	/**
	 * Adds the image bytes of the type ("png", "jpg" or "jpeg").
	 * @return the picture and its anchor, or null for another type
	 */
	public PictureAndAnchor addImageToSheet(int colNumber, int rowNumber, Sheet sheet, Drawing drawing, byte[] image, String type, int imageWidth, int imageHeight, int resizeBehaviour)
	{
		int pictureType;
		if ("png".equalsIgnoreCase(type)) {
			pictureType = Workbook.PICTURE_TYPE_PNG;
		} else if ("jpg".equalsIgnoreCase(type) || "jpeg".equalsIgnoreCase(type)) {
			pictureType = Workbook.PICTURE_TYPE_JPEG;
		} else {
			return null;
		}
		Row row = sheet.getRow(rowNumber);
		if (row == null) row = sheet.createRow(rowNumber);
		if ((resizeBehaviour & EXPAND_ROW) != 0 && row.getHeightInPoints() < ConvertImageUnits.pixelsToPoints(imageHeight)) {
			row.setHeightInPoints(ConvertImageUnits.pixelsToPoints(imageHeight));
		}
		short widthUnits = ConvertImageUnits.pixel2WidthUnits(imageWidth);
		if ((resizeBehaviour & EXPAND_COLUMN) != 0 && sheet.getColumnWidth(colNumber) < widthUnits) {
			sheet.setColumnWidth(colNumber, widthUnits);
		}
		Workbook wb = sheet.getWorkbook();
		ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
		anchor.setCol1(colNumber);
		anchor.setRow1(rowNumber);
		anchor.setCol2(colNumber + 1);
		anchor.setRow2(rowNumber + 1);
		anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
		Picture picture = drawing.createPicture(anchor, wb.addPicture(image, pictureType));
		return new PictureAndAnchor(anchor, picture, widthUnits);
	}

	/**
	 * A picture added to a sheet, its anchor, and its width in the units of Sheet.getColumnWidth.
	 */
	public static class PictureAndAnchor
	{
		public ClientAnchor anchor;
		public Picture picture;
		public int width;

		public PictureAndAnchor(ClientAnchor anchor, Picture picture, int width)
		{
			this.anchor = anchor;
			this.picture = picture;
			this.width = width;
		}
	}

	/**
	 * Pixel conversions, at 96 pixels an inch.
	 */
	public static class ConvertImageUnits
	{
		/**
		 * Points (1/72 inch), as Row.setHeightInPoints takes them.
		 */
		public static float pixelsToPoints(int pixels)
		{
			return pixels * 72f / 96f;
		}

		/**
		 * Column width units (1/256 of a character of the default font, 7 pixels wide), as Sheet.setColumnWidth
		 * takes them.
		 */
		public static short pixel2WidthUnits(int pixels)
		{
			return (short)(pixels * 256 / 7);
		}
	}
}
