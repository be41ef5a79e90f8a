/*
 * Writes each key and value pair as raw bytes back to back, with no lengths or separators, into a
 * task-named file under the job's work output path. A boolean job setting decides whether the
 * stream is synced before it is closed. The writer reads that setting once, when it is built.
 */
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Progressable;

public class ByteOutputFormat extends
		FileOutputFormat<BytesWritable, BytesWritable> {

	static final String FINAL_SYNC_ATTRIBUTE = "group7Gensort.final.sync";

	static class BinaryRecordWriter implements
			RecordWriter<BytesWritable, BytesWritable> {
		private DataOutputStream dataOutputStream;
		private boolean finalSync = false;

		public BinaryRecordWriter(DataOutputStream out, JobConf conf)
				throws IOException {
			dataOutputStream = out;
			// Read once here, so later changes to the configuration do not affect this writer.
			finalSync = getFinalSync(conf);
		}

		@Override
		public void close(Reporter reporter) throws IOException {
			// The cast holds for writers made by getRecordWriter, which passes an
			// FSDataOutputStream.
			if (finalSync) {
				((FSDataOutputStream) dataOutputStream).sync();
			}
			dataOutputStream.close();

		}

		@Override
		public synchronized void write(BytesWritable key, BytesWritable value)
				throws IOException {
			// getBytes may return a backing array longer than the data, so only getLength bytes
			// are written.
			dataOutputStream.write(key.getBytes(), 0, key.getLength());
			dataOutputStream.write(value.getBytes(), 0, value.getLength());
		}
	}

	public static void setFinalSync(JobConf conf, boolean newValue) {
		conf.setBoolean(FINAL_SYNC_ATTRIBUTE, newValue);
	}

	public static boolean getFinalSync(JobConf conf) {
		return conf.getBoolean(FINAL_SYNC_ATTRIBUTE, false);
	}

	/**
	 * Creates a record writer for the task's work output file
	 */
	public RecordWriter<BytesWritable, BytesWritable> getRecordWriter(
			FileSystem ignore, JobConf job, String name, Progressable progress)
			throws IOException {

		// The file system is taken from the work output path rather than from the first parameter.
		Path dir = getWorkOutputPath(job);
		FileSystem fs = dir.getFileSystem(job);
		FSDataOutputStream fileOut = fs
				.create(new Path(dir, name), progress);

		return new BinaryRecordWriter(fileOut, job);
	}

}
