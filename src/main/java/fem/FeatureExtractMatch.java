/*
 * Runs a Hadoop MapReduce job that extracts 3D image features from each stack file and then
 * matches features between every pair of overlapping stacks. The mapper decodes one image's bytes
 * and calls the MATLAB feature extraction. It cuts the result down to each overlap region and
 * emits location and feature arrays under a "smallerId,largerId" key. The reducer rebuilds those
 * arrays for one pair, calls the MATLAB stitching function and writes the reshaped result. Mapper
 * and reducer both load their tables and "key:value" parameters from the CSV folder whose path
 * run() stores in the job configuration as "csvPath".
 */
package fem;

import FeatureExtractionFunc.MATFeatureExtractionFunc;

import OverlapRegion1.Class4;

import Stitching_3D_Func.MATStitching_3D_Func;

import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Implements Tool so that ToolRunner in main parses generic Hadoop options into the configuration
 * before calling run().
 */
public class FeatureExtractMatch extends Configured implements Tool{
	
	private final static Logger logger = LogManager.getLogger(FeatureExtractMatch.class);

	/**
	 * ArrayWritable must be told its element class, so this subclass fixes it to DoubleWritable;
	 * Hadoop builds it through the no-argument constructor when it deserializes map output.
	 */
	public static class DoubleArrayWritable extends ArrayWritable {

		public DoubleArrayWritable() {
			super(DoubleWritable.class);
		}

		public DoubleArrayWritable(DoubleWritable[] values) {
			super(DoubleWritable.class, values);
		}
	}

	public static class FeatureExtractionMapper extends Mapper<NullWritable,  BytesWritable, Text, DoubleArrayWritable> {
		
		/**
		 * Row stackId-1 lists the ids of the stacks overlapping that stack, and map stops reading
		 * the row at its first zero.
		 */
		double[][] overlaps = null;
		double[][] stackPositions = null;
		double[][] stackSizes = null;
		Map<String, Integer> stackIds = null;
		Map<String, String> parameters = null;
		MWNumericArray mwStackPositions = null;
		MWNumericArray mwStackSizes = null;

		/**
		 * Set once in setup from the split's path, so every record of a split is treated as coming
		 * from the same file.
		 */
		private Text fileNameKey;

		@Override
		protected void setup(Context context) throws IOException{

			stackIds = new HashMap<String, Integer>();
			parameters = new HashMap<String, String>();

			// Must run before the conversions below, because it fills stackPositions and
			// stackSizes; without it they are still null.
			readCacheCSV(context);
			
			String filePathString = ((FileSplit) context.getInputSplit()).getPath().toString();
			fileNameKey = new Text(filePathString);

			mwStackPositions = MatrixOperation.matrixToMWNumericArray(stackPositions);
			mwStackSizes = MatrixOperation.matrixToMWNumericArray(stackSizes);

		}

		@Override
		public void map(NullWritable key, BytesWritable imageByte, Context context) throws IOException {
			
			try{
				
				String[] path = fileNameKey.toString().split("/");
				// Takes the last path segment and keeps the text before ".tif", e.g. ".../s12.tif"
				// gives "s12", which must match a name in StackIds.csv.
				String stackName = path[path.length - 1].split(".tif")[0];
				// A name missing from StackIds.csv is logged, and this file writes nothing.
				Integer stackId = stackIds.get(stackName);
				if (stackId == null) {
					logger.error(stackName + " is not in StackIds.csv");
					return;
				}
				
				logger.info(Calendar.getInstance().getTime() + " " + stackName + " stack feature extration launched");

				// Get pixel value from image pixel byte value.
				MWNumericArray mwSorucePixels = getImagePixels(imageByte);

				// Build the MATLAB feature extraction parameters.
				String[] FEwindowsizeStr = parameters.get("fe_windowsize_xyz").split(",");
				// Each "_xyz" parameter is a "x,y,z" string, e.g. "5,5,3" becomes the 1x3 MATLAB
				// row [5 5 3]; fewer than three parts throws and fails the task.
				double[] FEwindowsize = {Double.valueOf(FEwindowsizeStr[0]),Double.valueOf(FEwindowsizeStr[1]), Double.valueOf(FEwindowsizeStr[2])};
				MWNumericArray mwFEwindowsize = MWNumericArray.newInstance(new int[]{1,3}, FEwindowsize, MWClassID.DOUBLE);

				int FEsmooth3BoxSize = Integer.valueOf(parameters.get("fe_smooth3BoxSize"));
				double FEk = Double.valueOf(parameters.get("fe_k"));
				String[] FEExpected_MissalignmentStr = parameters.get("fe_expected_misalignment_xyz").split(",");
				double[] FEExpected_Missalignment = {Double.valueOf(FEExpected_MissalignmentStr[0]),Double.valueOf(FEExpected_MissalignmentStr[1]), Double.valueOf(FEExpected_MissalignmentStr[2])};
				MWNumericArray mwFEExpected_Missalignment = MWNumericArray.newInstance(new int[]{1,3}, FEExpected_Missalignment, MWClassID.DOUBLE);
				int FEMaxN_Features = Integer.valueOf(parameters.get("fe_maxn_features"));
				String[] FEMeshStr = parameters.get("fe_mesh_xyz").split(",");
				double[] FEMesh = {Double.valueOf(FEMeshStr[0]),Double.valueOf(FEMeshStr[1]), Double.valueOf(FEMeshStr[2])};
				MWNumericArray mwFEMesh = MWNumericArray.newInstance(new int[]{1,3}, FEMesh, MWClassID.DOUBLE);

				// Extract features of all pix, which need to be overlap.
				MATFeatureExtractionFunc featureExtractionFunc = new MATFeatureExtractionFunc();
				// The leading 2 requests two MATLAB outputs; both outputs are handed to
				// OverlapRegion1 together with the stack geometry.
				Object[] allFeatures = featureExtractionFunc.FeatureExtractionFunc(2, mwSorucePixels, mwFEwindowsize, FEsmooth3BoxSize, FEk, mwFEExpected_Missalignment, FEMaxN_Features, mwFEMesh);

				Class4 overlapRegion = new Class4();

				// Loop over every stack overlapping this one.
				for(int i = 0; i < overlaps[0].length && (overlaps[stackId - 1][i] != 0); i++) {
					
					// Extract the features with the overlapRegion.
					Object[] subFeatures = overlapRegion.OverlapRegion1(2, stackId, overlaps[stackId - 1][i], allFeatures[0], allFeatures[1], mwStackPositions, mwStackSizes, 0);

					// Both outputs are packed the same way; the reducer tells them apart only by
					// their column count, where 3 columns means seed locations.
					DoubleArrayWritable overlapSeedsLocation = createMapValue(subFeatures[0], stackId);
					DoubleArrayWritable overlapSeedsFeature = createMapValue(subFeatures[1], stackId);

					// Send the features of both stacks of a pair to the same reducer, keyed "smallerId,largerId".
					if (stackId < overlaps[stackId - 1][i]) {
						context.write(new Text(stackId + "," + (int)overlaps[stackId - 1][i]), overlapSeedsLocation);
						context.write(new Text(stackId + "," + (int)overlaps[stackId - 1][i]), overlapSeedsFeature);
					} else if (stackId > overlaps[stackId - 1][i]) {
						context.write(new Text((int)overlaps[stackId - 1][i] + "," + stackId), overlapSeedsLocation);
						context.write(new Text((int)overlaps[stackId - 1][i] + "," + stackId), overlapSeedsFeature);
					}

				}
				logger.info(stackName + " feature extration complete!");
				
			}catch(Exception e) {
				// Any other failure, such as a malformed parameter, an image that does not decode or
				// a failed MATLAB call, fails the map task.
				logger.error(e);
				// map may only throw IOException, so the cause is wrapped and the task attempt
				// fails.
				throw new IOException(e);
				
			}

		}

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {

		}

		/*
		* Get pixel level image data from BytesWritable byte value.
		*/
		private MWNumericArray getImagePixels(BytesWritable imageByte) throws IOException {

			// copyBytes returns exactly getLength() bytes, so any unused capacity in the
			// writable's buffer is not fed to the decoder.
			ImageInputStream is = ImageIO.createImageInputStream(new ByteArrayInputStream(imageByte.copyBytes()));

			// Set image reader
			Iterator< ImageReader > iterator = ImageIO.getImageReaders(is);
			// Uses the first reader ImageIO offers for the detected format; if none exists, next()
			// throws and map turns that into an IOException.
			ImageReader iteratorReader = iterator.next();
			iteratorReader.setInput(is);

			// Get image pixels
			MWNumericArray mwPixels = MatrixOperation.getPixels(iteratorReader);
			// The reader is released before its stream is closed, and both happen only after every
			// pixel has been read.
			iteratorReader.dispose();
			is.close();

			return mwPixels;

		}

		/*
		* Write the overlayed region or the features of the overlayed region into one arrayWritable with all dimensionos information and stackId.
		* One arraywritable use to store one overlayed region or one features of the overlayed region.
		*/
		private DoubleArrayWritable createMapValue(Object array, int stackId) {

			// Layout is the MATLAB data in column-major order followed by rows, columns and
			// stackId. A 2x3 matrix gives 9 values, the last three being 2, 3 and the id. Only the
			// first two dimensions are kept.
			MWNumericArray mwArray = (MWNumericArray) array;

			double[] data = mwArray.getDoubleData();
			int[] dimenstions = mwArray.getDimensions();

			// Write to array with: 1.every element of the data; 2.the dimensions information of the matlab array; 3.the stack id of the stack.
			DoubleWritable[] values = new DoubleWritable[dimenstions[0] * dimenstions[1] + 3];
			for (int i = 0; i < dimenstions[0] * dimenstions[1]; i++) {
				values[i] = new DoubleWritable(data[i]);
			}
			values[values.length - 3] = new DoubleWritable(dimenstions[0]);
			values[values.length - 2] = new DoubleWritable(dimenstions[1]);
			values[values.length - 1] = new DoubleWritable(stackId);

			return new DoubleArrayWritable(values);
			
		}
		
		/**
		 * Reads the tables straight from csvPath on the configured FileSystem. It fills overlaps,
		 * stackSizes, stackPositions, stackIds and parameters, in that order.
		 */
		private void readCacheCSV(Mapper<NullWritable, BytesWritable, Text, DoubleArrayWritable>.Context context) throws IOException{
			
			FileSystem fs = FileSystem.get(context.getConfiguration());
			Configuration conf = context.getConfiguration();
			String csvPath = conf.get("csvPath");

			BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/overlaps.csv"))));
			overlaps = MatrixOperation.readCSV(reader);
			reader.close();
			
			reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/StackSizes_pixels.csv"))));
			stackSizes = MatrixOperation.readCSV(reader);
			reader.close();
		
			reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/StackPositions_pixels.csv"))));
			stackPositions = MatrixOperation.readCSV(reader);
			reader.close();
			// important step. Change coordinates from x,y to y,x
			MatrixOperation.swapXY(stackPositions);
			
			reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/StackIds.csv"))));
			parseStackIds(reader);
			reader.close();

			reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/Parameters.csv"))));
			getParameters(reader, parameters);
			reader.close();
			
		}

		/**
		 * Each line must be "name,id". A repeated name keeps its last id, and a line without a
		 * comma throws.
		 */
		private void parseStackIds(BufferedReader reader) throws IOException {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] row = line.split(",");
				stackIds.put(row[0], Integer.valueOf(row[1]));
			}
		}
		
	}

	/**
	 * Receives all arrays for one "sourceId,targetId" pair and runs the MATLAB matching on them
	 * once per pair.
	 */
	public static class FeatureExtractionReducer extends Reducer<Text,DoubleArrayWritable,Text,Text> {
		
		double[][] stackPositions = null;
		double[][] stackSizes = null;
		MWNumericArray mwStackPositions = null;
		MWNumericArray mwStackSizes = null;
		Map<String, String> parameters = null;
		
		@Override
		protected void setup(Reducer<Text, DoubleArrayWritable, Text, Text>.Context context) throws IOException {
			
			parameters = new HashMap<String, String>();
			readCacheCSV(context);
			
			mwStackPositions = MatrixOperation.matrixToMWNumericArray(stackPositions);
			mwStackSizes = MatrixOperation.matrixToMWNumericArray(stackSizes);
			
		}
		
		@Override
		public void reduce(Text pairId, Iterable<DoubleArrayWritable> features, Reducer<Text, DoubleArrayWritable, Text, Text>.Context context) throws IOException, InterruptedException {
			
			logger.info("stack " + pairId.toString() + " feature matching launch");
			// The mapper always writes the smaller id first, so sourceId is the smaller stack of
			// the pair.
			String[] pairIds = pairId.toString().split(",");
			int sourceId = Integer.valueOf(pairIds[0]);
			int targetId = Integer.valueOf(pairIds[1]);

			MWNumericArray sourceSeedsLocation = null;
			MWNumericArray sourceFeatrueVector = null;
			MWNumericArray targetSeedsLocation = null;
			MWNumericArray targetFeatureVector = null;
			
			// Slots are chosen by the trailing stack id and column count. A second array for the
			// same slot replaces the first, and a slot that never arrives stays null and is passed
			// to MATLAB as null.
			for (DoubleArrayWritable feature: features) {
				
				Writable[] data = feature.get();
				int stackId = (int) ((DoubleWritable) data[data.length - 1]).get();
				
				// Any id other than sourceId counts as the target.
				if (stackId == sourceId) {				
					if (((DoubleWritable) data[data.length - 2]).get() == 3) {							
						sourceSeedsLocation = getMWNumericArray(data);
					} else {
						sourceFeatrueVector = getMWNumericArray(data);
					}					
				} else {
					if (((DoubleWritable) data[data.length - 2]).get() == 3) {
						targetSeedsLocation = getMWNumericArray(data);
					} else {
						targetFeatureVector = getMWNumericArray(data);
					}
				}				
			}
			
			try{
				
				int paramsFMDT = Integer.valueOf(parameters.get("fm_params_fmdt"));
				double mu = Double.valueOf(parameters.get("fm_mu"));				
				// Fixed at 1 for every pair and passed as the transformation argument.
				int transformationValue = 1;
				
				String[] xyzStr = parameters.get("fm_n_xyz").split(",");
				
				MWNumericArray nxyz = MWNumericArray.newInstance(new int[]{1,3}, new double[]{Double.valueOf(xyzStr[0]),Double.valueOf(xyzStr[1]),Double.valueOf(xyzStr[2])}, MWClassID.DOUBLE);
				
				double numRandPoints = Double.valueOf(parameters.get("fm_num_rand_points"));
                double maxNumSamples = Double.valueOf(parameters.get("fm_max_num_samples"));
                double maxNumMatches = Double.valueOf(parameters.get("fm_max_num_matches"));
                double maxErrorDistance = Double.valueOf(parameters.get("fm_max_error_distance"));
                double inlierRatio = Double.valueOf(parameters.get("fm_inlier_ratio"));
                double affine = Double.valueOf(parameters.get("fm_affine"));

				MATStitching_3D_Func stitching3DFun = new MATStitching_3D_Func();
				Object[] subFeatures = null;
				// Only the literal "null" for both entries selects empty MATLAB arrays. If just
				// one is "null", Integer.valueOf throws NumberFormatException, which the
				// MWException catch does not handle.
				if (parameters.get("fm_params_c1").equals("null") && parameters.get("fm_params_c2").equals("null")) {
					MWNumericArray mwParamsFM_C1 = new MWNumericArray();
					MWNumericArray mwParamsFM_C2 = new MWNumericArray();
					subFeatures = stitching3DFun.Stitching_3D_Func(2, sourceId, targetId, mwStackPositions, sourceSeedsLocation, sourceFeatrueVector, targetSeedsLocation, targetFeatureVector, transformationValue, paramsFMDT, mwParamsFM_C1, mwParamsFM_C2, mu, numRandPoints, maxNumSamples, maxNumMatches, maxErrorDistance, inlierRatio, nxyz, affine);
				} else {
					int c1 = Integer.valueOf(parameters.get("fm_params_c1"));
					int c2 = Integer.valueOf(parameters.get("fm_params_c2"));		
					subFeatures = stitching3DFun.Stitching_3D_Func(2, sourceId, targetId, mwStackPositions, sourceSeedsLocation, sourceFeatrueVector, targetSeedsLocation, targetFeatureVector, transformationValue, paramsFMDT, c1, c2, mu, numRandPoints, maxNumSamples, maxNumMatches, maxErrorDistance, inlierRatio, nxyz, affine);
				}
				// Reshape the feature set.
				String featrues = MatrixOperation.reshapeMatrix(subFeatures[0]);
				
				// Output feature with its "*sourceId,targetId" header.
				context.write(new Text("*" + pairId.toString() + "\n"), new Text(featrues));
				
			}catch(MWException e){
				throw new IOException(e);
			}
			
			logger.info("stack " + pairId.toString() + " feature matching complete!");

		}
		
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException{
			
		}
		
		/*
		* Get stack sizes, stack positions and parameters.
		*/
			private void readCacheCSV(Reducer<Text, DoubleArrayWritable, Text, Text>.Context context) throws IOException{
			
			FileSystem fs = FileSystem.get(context.getConfiguration());
			Configuration conf = context.getConfiguration();
			String csvPath = conf.get("csvPath");

			BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/StackSizes_pixels.csv"))));
			stackSizes = MatrixOperation.readCSV(reader);
			reader.close();
		
			reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/StackPositions_pixels.csv"))));
			stackPositions = MatrixOperation.readCSV(reader);
			reader.close();
			// important step. Change coordinates from x,y to y,x
			MatrixOperation.swapXY(stackPositions);
								
			reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/Parameters.csv"))));
			getParameters(reader, parameters);
			reader.close();
			
		}

		/**
		 * Reverses createMapValue: it drops the three trailing values and rebuilds the matrix with
		 * the stored rows and columns. The data must therefore hold rows*columns values in
		 * column-major order.
		 */
		private MWNumericArray getMWNumericArray(Writable[] data) {
			
			double[] values = new double[data.length - 3];
			for (int i = 0; i < data.length - 3; i++) {
				values[i] = ((DoubleWritable) data[i]).get();
			}

			int dimension1 = (int) ((DoubleWritable) data[data.length - 3]).get();
			int dimension2 = (int) ((DoubleWritable) data[data.length - 2]).get();
			
			return MWNumericArray.newInstance(new int[]{dimension1, dimension2}, values, MWClassID.DOUBLE);
		}
		
	}

	/**
	 * Each line is split on ':' into key and value. Text after a second ':' is dropped, a line
	 * without ':' throws, and a repeated key keeps its last value.
	 */
	private static void getParameters(BufferedReader reader, Map<String, String> parameters) throws IOException {

		String line;
		while ((line = reader.readLine()) != null) {
			
			String[] row = line.split(":");
			parameters.put(row[0], row[1]);
			
		}

	}

	/**
	 * args[1] is the input image directory and args[2] the output directory. The CSV folder sits
	 * beside the input, e.g. "/data/run1" gives "/data/Results-run1". With no '/', lastIndexOf
	 * returns -1 and the prefix is just "Results-".
	 */
	public int run(String[] args) throws Exception {

		Configuration conf = getConf();
		Job job = Job.getInstance(conf, "Feature Extraction");
		job.setJarByClass(FeatureExtractMatch.class);
		Configuration jobConf = job.getConfiguration();
		// Makes TextOutputFormat put a comma between key and value, which the reducer's key layout
		// relies on.
		jobConf.set("mapreduce.output.textoutputformat.separator", ",");
		jobConf.set("outputPath", args[2]);
		
		job.setMapperClass(FeatureExtractionMapper.class);
		job.setReducerClass(FeatureExtractionReducer.class);
		job.setInputFormatClass(WholeFileInputFormat.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(DoubleArrayWritable.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		int startIndex = args[1].lastIndexOf("/");
		String csvPath = args[1].substring(0, startIndex + 1) + "Results-" + args[1].substring(startIndex + 1);
			
		jobConf.set("csvPath", csvPath);
			
		// These files are also registered with the distributed cache, though the tasks open them
		// through the csvPath path.
		job.addCacheFile(new URI(csvPath + "/Parameters.csv"));
		job.addCacheFile(new URI(csvPath + "/StackIds.csv"));
		job.addCacheFile(new URI(csvPath + "/StackPositions_pixels.csv"));
		job.addCacheFile(new URI(csvPath + "/StackSizes_pixels.csv"));
		job.addCacheFile(new URI(csvPath + "/overlaps.csv"));
		
		// set input and output
		FileInputFormat.addInputPath(job, new Path(args[1]));
		FileOutputFormat.setOutputPath(job, new Path(args[2]));

		// If the outputpath already exits, delete it.
		FileSystem fs = FileSystem.get(conf);
		Path outPath = new Path(args[2]);
		// Clears the output directory before submission, because FileOutputFormat refuses to start
		// a job whose output directory already exists.
		deleteHistory(fs, outPath);

		// The true argument prints job progress while this call blocks until the job ends, then
		// the result becomes exit code 0 or 1.
		return job.waitForCompletion(true) ? 0 : 1;
	}
		
	private void deleteHistory(FileSystem fs, Path path) throws IOException{
		
		if (fs.exists(path)) {
				
			fs.delete(path, true);
			logger.info("overwrite previous feature extraction output directory");
	
		} else {
				
			logger.info("no previous feature extraction output directory");
			
		}
		
	}

	public static void main(String[] args) {

		// Stays 1 when ToolRunner throws, so any exception during setup or the job ends the
		// process with status 1.
		int exitCode = 1;
		try {

			exitCode = ToolRunner.run(new FeatureExtractMatch(), args);

		}catch(Exception e) {
			
			logger.error("", e);
			
		}
		System.exit(exitCode);
		
	}
	
}
