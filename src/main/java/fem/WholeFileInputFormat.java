/*
 * Feeds each input file to one map call as a single record: splitting is turned off, and the
 * reader loads the whole file into a BytesWritable with a NullWritable key. The framework gets a
 * reader from createRecordReader and calls initialize. It then calls nextKeyValue until that
 * returns false. The processed flag ends the sequence after one record.
 */
package fem;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Hands each input file to one map call whole, as a single record, so that a TIFF stack is
 * never split.
 */
public class WholeFileInputFormat extends FileInputFormat<NullWritable, BytesWritable> {

	@Override
	protected boolean isSplitable(JobContext context, Path file) {
		// Keeping each file in one split makes the split length read in nextKeyValue the length of
		// the whole file.
		return false;
	}

	@Override
	public RecordReader<NullWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context) {
		return new WholeFileRecordReader();
	}

	public static class WholeFileRecordReader extends RecordReader<NullWritable, BytesWritable> {

		private FileSplit fileSplit;
		private TaskAttemptContext context;
		private BytesWritable value = new BytesWritable();
		/**
		 * Set once the single record has been read; after that nextKeyValue returns false and
		 * getProgress reports 1 instead of 0.
		 */
		private boolean processed = false;

		@Override
		public void initialize(InputSplit split, TaskAttemptContext context) {
			// initialize must run before nextKeyValue, which reads the path, length and
			// configuration from these two fields.
			this.fileSplit = (FileSplit) split;
			this.context = context;
		}

		// The only record is the whole file.
		@Override
		public boolean nextKeyValue() throws IOException {
			if (processed) {
				return false;
			}
			// An empty file gives a zero-length array and still yields exactly one record.
			byte[] contents = new byte[(int) fileSplit.getLength()];
			Path file = fileSplit.getPath();
			FileSystem fs = file.getFileSystem(context.getConfiguration());
			FSDataInputStream in = fs.open(file);
			try {
				// readFully throws if the stream ends before the array is full, so a short file
				// fails the record rather than leaving zero bytes at the end.
				IOUtils.readFully(in, contents, 0, contents.length);
			} finally {
				// Closing in finally releases the stream even when the read throws.
				IOUtils.closeStream(in);
			}
			value.set(contents, 0, contents.length);
			processed = true;
			return true;
		}

		@Override
		public NullWritable getCurrentKey() {
			return NullWritable.get();
		}

		@Override
		public BytesWritable getCurrentValue() {
			return value;
		}

		@Override
		public float getProgress() {
			return processed ? 1 : 0;
		}

		@Override
		public void close() {
		}
	}
}
