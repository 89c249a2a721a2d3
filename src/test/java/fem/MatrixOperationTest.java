/*
 * Unit tests of MatrixOperation helpers. They cover reading stack positions and sizes from
 * example/stacks.tif, filing a transform by the ids in its file name, saving seeds, parsing an
 * empty CSV, and building the matching matrix from part files.
 */
package fem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MatrixOperationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void stackPositionsAndSizesAreColumnMajorWithPositionsSwapped() throws IOException {
		MWNumericArray positions = MatrixOperation.getMWStackPositions("example/stacks.tif");
		assertArrayEquals(new int[]{3, 3}, positions.getDimensions());
		// Column-major 3 x 3: the columns are rows (0,4,2), columns (0,20,40) and slices (0,2,1),
		// so stack 2 sits at row 4, column 20, slice 2.
		assertArrayEquals(new double[]{0, 4, 2, 0, 20, 40, 0, 2, 1}, positions.getDoubleData(), 0);
		assertArrayEquals(new double[]{30, 30, 30, 32, 32, 32, 8, 8, 8}, MatrixOperation.getMWStackSizes("example/stacks.tif").getDoubleData(), 0);
	}

	@Test
	public void transformIsStoredByItsFileName() {
		double[][] transform = {{1, 2}, {3, 4}};
		double[][][][] jagged = new double[5][5][][];
		MatrixOperation.getMWTransform("t-3-5.csv", transform, null, jagged);
		// t-3-5 lands at [2][4], the 1-based ids turned 0-based; assertSame requires the array
		// itself to be stored.
		assertSame(transform, jagged[2][4]);
	}

	@Test
	public void seedsAreSavedWithXAndYSwappedBack() throws IOException {
		MWNumericArray seeds = MWNumericArray.newInstance(new int[]{2, 6}, new double[]{1, 7, 2, 8, 3, 9, 4, 10, 5, 11, 6, 12}, MWClassID.DOUBLE);
		MatrixOperation.saveSeedsToCSV(folder.getRoot().getPath(), "1-2", seeds);
		// Row 0 holds 1..6 in column-major order; swapping columns 1 and 2, then 4 and 5, gives
		// 2,1,3,5,4,6.
		assertEquals(Arrays.asList("2,1,3,5,4,6", "8,7,9,11,10,12"), Files.readAllLines(new File(folder.getRoot(), "transforms/1-2.csv").toPath()));
	}

	@Test
	public void emptyCsvGivesNoRows() throws IOException {
		// Empty input gives a zero-length array, not null.
		assertEquals(0, MatrixOperation.readCSV(new BufferedReader(new StringReader(""))).length);
	}

	@Test
	public void matchingMatrixReadsOnlyFilesStartingWithP() throws IOException {
		File output = folder.newFolder("output");
		Files.write(new File(output, "part-r-00000").toPath(), "*1,2\n,1,2,3,4,5,6\n".getBytes());
		// Only part-r-00000 starts with p; had this file been read, its *2,1 header would have
		// filled [1][0].
		Files.write(new File(output, "other").toPath(), "*2,1\n,1,2,3,4,5,6\n".getBytes());
		double[][][][] jagged = new double[2][2][][];
		MatrixOperation.getMatchingMatrix(folder.getRoot() + "/stacks", jagged);
		assertArrayEquals(new double[]{2, 1, 3, 5, 4, 6}, jagged[0][1][0], 0);
		assertNull(jagged[1][0]);
	}
}
