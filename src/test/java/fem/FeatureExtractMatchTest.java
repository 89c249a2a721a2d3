/*
 * Runs the FeatureExtractMatch tool end to end on copies of the example stacks in a temporary
 * folder. Each test then reads the matches back through MatrixOperation.getMatchingMatrix into a 3
 * x 3 jagged array indexed by 0-based source and target stack. The tests check three things: only
 * neighbouring stacks match, and their points agree once offsets are added; earlier output is
 * replaced when a stack id is unknown; and a stack that is not a TIFF makes the process exit with
 * status 1.
 */
package fem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeatureExtractMatchTest {

	// The example stacks' offsets in (row, column, slice) order, as getMatchingMatrix gives matches.
	private static final double[][] OFFSETS = {{0, 0, 0}, {4, 20, 2}, {2, 40, 1}};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Copies example/stacks and example/Results-stacks so that tests can overwrite files there; it
	 * needs the working directory to hold example/.
	 */
	private File copyExample() throws Exception {
		for (String sub: new String[]{"stacks", "Results-stacks"}) {
			new File(folder.getRoot(), sub).mkdir();
			for (File file: new File("example", sub).listFiles()) {
				Files.copy(file.toPath(), new File(folder.getRoot(), sub + "/" + file.getName()).toPath());
			}
		}
		return folder.getRoot();
	}

	private double[][][][] runJob(File dir) throws Exception {
		// The tool takes a class name, the stacks folder and the output folder; a non-zero return
		// fails the test here.
		assertEquals(0, ToolRunner.run(new FeatureExtractMatch(), new String[]{"fem.FeatureExtractMatch", dir + "/stacks", dir + "/output"}));
		double[][][][] matches = new double[3][3][][];
		MatrixOperation.getMatchingMatrix(dir + "/stacks", matches);
		return matches;
	}

	@Test
	public void onlyOverlappingPairsMatchAndEveryMatchIsTrue() throws Exception {
		double[][][][] matches = runJob(copyExample());
		for (int s = 0; s < 3; s++) {
			for (int t = 0; t < 3; t++) {
				// Only pairs (0,1) and (1,2) may hold matches; the message names the failing pair.
				assertEquals(s + "," + t, t == s + 1, matches[s][t] != null);
				// Pairs expected to be empty iterate an empty array, so only the null check
				// applies to them.
				for (double[] row: t == s + 1 ? matches[s][t] : new double[0][]) {
					for (int d = 0; d < 3; d++) {
						// Adding each stack's offset must give the same global point exactly. For
						// pair (0,1), a source point (5,25,3) needs target (1,5,1), since 1+4,
						// 5+20 and 1+2 give 5, 25 and 3.
						assertEquals(row[d] + OFFSETS[s][d], row[3 + d] + OFFSETS[t][d], 0);
					}
				}
			}
		}
	}

	@Test
	public void unknownStackWritesNothingWithIntegerParametersOverEarlierOutput() throws Exception {
		File dir = copyExample();
		File results = new File(dir, "Results-stacks");
		Files.write(new File(results, "StackIds.csv").toPath(), "stack1,1\nstack2,2\n".getBytes());
		String parameters = new String(Files.readAllBytes(new File(results, "Parameters.csv").toPath()));
		// Both replacements only take effect if Parameters.csv contains c1:null and c2:null;
		// otherwise the file is written back unchanged.
		Files.write(new File(results, "Parameters.csv").toPath(), parameters.replace("c1:null", "c1:1").replace("c2:null", "c2:2").getBytes());
		new File(dir, "output").mkdir();
		// This earlier output claims a match between stacks 1 and 3; the null at [0][2] after the
		// run shows it was overwritten.
		Files.write(new File(dir, "output/part-r-00000").toPath(), "*1,3\n,1,1,1,1,1,1\n".getBytes());

		double[][][][] matches = runJob(dir);
		assertNotNull(matches[0][1]);
		assertNull(matches[1][2]);
		assertNull(matches[0][2]);
	}

	@Test
	public void aStackThatDoesNotDecodeFailsTheRun() throws Exception {
		File dir = copyExample();
		Files.write(new File(dir, "stacks/stack3.tif").toPath(), "not a tiff".getBytes());
		// Launched as a separate JVM through the main entry, so the exit status can be read from
		// waitFor; the combined output goes to run.log.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "fem.FeatureExtractMatch", "fem.FeatureExtractMatch", dir + "/stacks", dir + "/output").redirectErrorStream(true).redirectOutput(new File(dir, "run.log")).start();
		assertEquals(1, run.waitFor());
	}
}
