/*
 * Converts files on disk into MATLAB Java Builder arrays, and MATLAB results back into text. Stack
 * positions and sizes are read as integer CSV files from a "Results-<name>" folder beside the
 * input path, widened to double matrices, and flattened column-major into MWNumericArray values.
 * Transform cells are parsed from files whose names start with 'p' in an "output" folder beside
 * the path and stored into a four-level array that the caller owns, indexed by one-based source
 * and target ids. Seed arrays from MATLAB are written out as six-column CSV rows, and multi-page
 * images with unsigned short buffers are packed into one three-dimensional UINT8 array.
 */
package fem;

import com.mathworks.toolbox.javabuilder.MWCharArray;
import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageReader;

public class MatrixOperation {

	/**
	 * The last four characters of the file name are dropped (for example ".tif"), so
	 * "/data/stack.tif" reads "/data/Results-stack/StackPositions_pixels.csv". Columns 0 and 1 are
	 * swapped before conversion, so each row's first two values trade places.
	 */
	public static MWNumericArray getMWStackPositions(String path)
			throws IOException {
		int index = path.lastIndexOf('/');
		String fileName = path.substring(index + 1, path.length() - 4);
		String filePath = path.substring(0, index + 1) + "Results-" + fileName
				+ "/StackPositions_pixels.csv";
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		double[][] stackPositionsMatrix = readCSV(reader);
		reader.close();

		swapXY(stackPositionsMatrix);
		return matrixToMWNumericArray(stackPositionsMatrix);
	}

	/**
	 * Uses the same folder rule as getMWStackPositions, but reads StackSizes_pixels.csv and keeps
	 * the column order.
	 */
	public static MWNumericArray getMWStackSizes(String path)
			throws IOException {
		int index = path.lastIndexOf('/');
		String fileName = path.substring(index + 1, path.length() - 4);
		String filePath = path.substring(0, index + 1) + "Results-" + fileName
				+ "/StackSizes_pixels.csv";
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		double[][] stackSizesMatrix = readCSV(reader);
		reader.close();

		return matrixToMWNumericArray(stackSizesMatrix);
	}

	/**
	 * Does nothing if the "output" folder is missing. The outer two levels of transformJaggedArray
	 * must already be sized for the largest ids, because cells are stored at id minus one. Files
	 * are visited in listFiles order, so a later file overwrites a cell with the same ids.
	 */
	public static void getMatchingMatrix(String path,
			double[][][][] transformJaggedArray) throws IOException {
		int index = path.lastIndexOf("/");
		String transformDirPath = path.substring(0, index + 1) + "output";

		File transformDir = new File(transformDirPath);
		if (transformDir.isDirectory()) {
			File[] listFiles = transformDir.listFiles();
			for (File file: listFiles) {
				if (file.getName().charAt(0) == 'p') {
					BufferedReader reader = new BufferedReader(new FileReader(file.getPath()));
					readMROutput(reader, transformJaggedArray);
					reader.close();
				}
			}
		}
	}

	// A line starting with '*' holds "sourceId,targetId"; the following lines are rows of that cell.
	private static void readMROutput(BufferedReader reader, double[][][][] transformJaggedArray)
			throws IOException {
		// A cell is flushed when the next '*' header arrives and once more after the last line.
		// The first flush still has sourceId 0, so fillJaggedArray ignores it.
		List<double[]> cell = new ArrayList<double[]>();
		int sourceId = 0, targetId = 0;
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0) {
				continue;
			} else {
				if (line.charAt(0) == '*') {
					fillJaggedArray(sourceId, targetId, cell, transformJaggedArray);

					String[] ids = line.substring(1, line.length()).split(",");
					sourceId = Integer.valueOf(ids[0]);
					targetId = Integer.valueOf(ids[1]);
					cell = new ArrayList<double[]>();
				} else {
					// One leading comma is dropped, so ",1,2,3" gives three columns. The row stays
					// six wide, and any unused columns stay 0. More than six columns throws
					// ArrayIndexOutOfBoundsException.
					if (line.charAt(0) == ',') {
						line = line.substring(1, line.length());		
					}
					if (line.length() > 0) {
						String[] columns = line.split(",");
						double[] row = new double[6];
						for (int i = 0; i < columns.length; i++) {
							row[i] = Double.valueOf(columns[i]);
						}
						// Exchanges columns 0/1 and 3/4, so the row 1,2,3,4,5,6 becomes
						// 2,1,3,5,4,6.
						swap(0, 1, row);
						swap(3, 4, row);
						cell.add(row);
					}
				}
			}
		}
		fillJaggedArray(sourceId, targetId, cell, transformJaggedArray);
	}

	private static void fillJaggedArray(int sourceId, int targetId, List<double[]> cell,
			double[][][][] transformJaggedArray) {
		// Ids are one-based, so 0 means no header has been seen yet. An empty cell leaves any
		// earlier entry in place, and row arrays are stored by reference.
		if (sourceId != 0 && cell.size() > 0) {
			transformJaggedArray[sourceId - 1][targetId - 1] = new double[cell.size()][6];
			for (int i = 0; i < cell.size(); i++) {
				transformJaggedArray[sourceId - 1][targetId - 1][i] = cell.get(i);
			}
		}	
	}

	private static void swap(int i, int j, double[] array) {
		double temp = array[i];
		array[i] = array[j];
		array[j] = temp;
	}

	/**
	 * Values must be integers; "1.5" throws NumberFormatException. The width comes from the first
	 * row, so a shorter later row throws, and extra columns in later rows are dropped.
	 */
	public static double[][] readCSV(BufferedReader reader) throws IOException {
		List<int[]> matrix = new ArrayList<int[]>();
		String line;
		while ((line = reader.readLine()) != null) {
			// An empty line gives no columns, so the row is skipped below.
			String[] columns = line.isEmpty() ? new String[0] : line.split(",");
			int[] row = new int[columns.length];
			for (int i = 0; i < columns.length; i++) {
				row[i] = Integer.valueOf(columns[i]);
			}
			if (row.length != 0) {
				matrix.add(row);
			}
		}
		if (matrix.size() == 0) {
			return new double[0][0];  // no rows read
		}
        double[][] result = new double[matrix.size()][matrix.get(0).length];
        for (int i = 0; i < result.length; i++){
            for (int j = 0; j < result[0].length; j++){
            	result[i][j] = matrix.get(i)[j];
            }
        }
		return result;
	}

	/**
	 * The ids come from the text between the first '-' and the last '.', so "t-3-7.csv" stores
	 * transform at [2][6]. An empty transform leaves that slot unchanged.
	 */
	public static void getMWTransform(String fileName, double[][] transform,
			MWNumericArray[][] transformArray, double[][][][] transformJaggedArray) {
		int index1 = fileName.indexOf('-');
		int index2 = fileName.lastIndexOf('.');

		String[] ids = fileName.substring(index1 + 1, index2).split("-");
		int sourceId = Integer.valueOf(ids[0]);
		int targetId = Integer.valueOf(ids[1]);

		if (transform.length >0 && transform[0].length > 0) {
			transformJaggedArray[sourceId - 1][targetId - 1] = transform;
		}
	}

	// Flattens the matrix in column-major order, as MATLAB expects.
	public static MWNumericArray matrixToMWNumericArray(double[][] matrix) {
		// For {{1,2,3},{4,5,6}} the data becomes 1,4,2,5,3,6 with dimensions {2,3}. An empty
		// matrix, such as readCSV returns for a file with no rows, throws because matrix[0] does
		// not exist.
		double[] result = new double[matrix.length * matrix[0].length];
        for (int i = 0; i < matrix[0].length; i++){
            for (int j = 0; j < matrix.length; j++){
            	result[i * matrix.length + j] = matrix[j][i];
            }
        }
		return MWNumericArray.newInstance(new int[]{matrix.length, matrix[0].length},
				result, MWClassID.DOUBLE);
	}

	public static MWCharArray matrixToMWCharArray(String[][] matrix) {
		String[] result = new String[matrix.length * matrix[0].length];
        for (int i = 0; i < matrix[0].length; i++){
            for (int j = 0; j < matrix.length; j++){
            	result[i * matrix.length + j] = matrix[j][i];
            }
        }
		return new MWCharArray(matrix);
	}

	/**
	 * Works in place, and each row needs at least two entries.
	 */
	public static void swapXY(double[][] array) {
		for (int i = 0; i < array.length; i++) {
			double temp = array[i][0];
			array[i][0] = array[i][1];
			array[i][1] = temp;
		}
	}
	
	/**
	 * mkdir creates only the last folder level. The data is column-major with dimensions[0] rows,
	 * so seeds[i + k*rows] is column k of row i. Each output row lists columns 1,0,2,4,3,5, the
	 * same pair exchanges that readMROutput applies. With two rows, row 0 is
	 * seeds[2],seeds[0],seeds[4],seeds[8],seeds[6],seeds[10]. An IOException is rethrown as
	 * UncheckedIOException.
	 */
	public static void saveSeedsToCSV(String path, String name, Object seed) {
		try {
			String transformDir = path + "/transforms"; 
			File directory = new File(transformDir);
			if (!directory.exists()) {
				directory.mkdir();
			}
			BufferedWriter writer = new BufferedWriter(new FileWriter(transformDir + "/" + name + ".csv"));
			MWNumericArray mwSeeds = (MWNumericArray) seed;
			int[] seeds = mwSeeds.getIntData();
			int[] dimenstions = mwSeeds.getDimensions();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < dimenstions[0]; i++) {
				sb.append(seeds[i+dimenstions[0]]+","+seeds[i]+","+
						seeds[i+2*dimenstions[0]]+","+seeds[i+4*dimenstions[0]]+","+
						seeds[i+3*dimenstions[0]]+","+seeds[i+5*dimenstions[0]]+"\n");
			}
			writer.write(sb.toString());
			writer.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Builds the same six-column text as saveSeedsToCSV without writing a file. The array needs at
	 * least six columns.
	 */
	public static String reshapeMatrix(Object seed) {
		MWNumericArray mwSeeds = (MWNumericArray) seed;
		int[] seeds = mwSeeds.getIntData();
		int[] dimenstions = mwSeeds.getDimensions();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dimenstions[0]; i++) {
			sb.append(seeds[i+dimenstions[0]]+","+seeds[i]+","+
					seeds[i+2*dimenstions[0]]+","+seeds[i+4*dimenstions[0]]+","+
					seeds[i+3*dimenstions[0]]+","+seeds[i+5*dimenstions[0]]+"\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Every page must be backed by a DataBufferUShort, or the cast throws. The output dimensions
	 * are {width, height, pages}, taken from the last page read, and the pages are copied one
	 * after another.
	 */
	public static MWNumericArray getPixels(ImageReader iteratorReader) throws IOException {
		int pageNum = iteratorReader.getNumImages(true);
		int xDim = 0, yDim = 0, zDim = pageNum;
		
		BufferedImage bufImg = null;
		short[][] pixelsMultiLayer = new short[zDim][xDim*yDim];
		for (int page = 0; page < pageNum; page++) {
			bufImg = iteratorReader.read(page);
			xDim = bufImg.getWidth();
			yDim = bufImg.getHeight();
			pixelsMultiLayer[page] = ((DataBufferUShort)bufImg.getRaster().getDataBuffer()).getData();
		}
		
		byte[] pixels = new byte[xDim*yDim*zDim];
		for (int page = 0; page < pageNum; page++) {
			for (int coord = 0; coord < xDim*yDim; coord++) {
				pixels[page*xDim*yDim+coord] = (byte)pixelsMultiLayer[page][coord];
			}
		}
		
		return MWNumericArray.newInstance(new int[]{xDim, yDim, zDim},
				pixels, MWClassID.UINT8);
	}
}
