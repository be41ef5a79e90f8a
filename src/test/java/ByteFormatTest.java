/*
 * Tests a byte format for fixed 100-byte records, read as a 10-byte key followed by a 90-byte
 * value. The first test splits a random file at two block sizes, checks each split's start and
 * length, and reads every split back into one array. It also checks that closing a reader releases
 * its file descriptor. The second test runs the example Sort job with these formats and one
 * reducer, then compares the output with the records sorted by key bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.hadoop.examples.Sort;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.management.UnixOperatingSystemMXBean;

public class ByteFormatTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes one file of random 100-byte records into the folder
	 */
	private byte[] writeInput(File dir, int records) throws IOException {
		byte[] data = new byte[records * 100];
		// The fixed seed gives the same input bytes on every run.
		new Random(7).nextBytes(data);
		Files.write(new File(dir, "data").toPath(), data);
		return data;
	}

	/**
	 * A conf whose local file system has the given block size
	 */
	private JobConf conf(long blockSize) {
		JobConf conf = new JobConf();
		conf.setLong("fs.local.block.size", blockSize);
		// Turning off the cache gives each conf its own local file system instance, so the block
		// size set here is the one used.
		conf.setBoolean("fs.file.impl.disable.cache", true);
		return conf;
	}

	@Test
	public void splitsHoldWholeRecordsAndReadBack() throws IOException {
		File in = folder.newFolder("in");
		byte[] data = writeInput(in, 10);
		// a block under 100 bytes gives 100-byte splits, a larger one is
		// rounded down to a multiple of 100
		long[][] cases = { { 50, 100 }, { 250, 200 } };
		for (long[] c : cases) {
			JobConf job = conf(c[0]);
			FileInputFormat.setInputPaths(job, new Path(in.toURI()));
			// the input is on the local file system, not on the default one
			job.set("fs.default.name", "nofs:///");
			ByteInputFormat format = new ByteInputFormat();
			InputSplit[] splits = format.getSplits(job, 1);
			// With 10 records (1000 bytes), 100-byte splits give 10 splits and 200-byte splits
			// give 5.
			assertEquals(data.length / c[1], splits.length);
			byte[] read = new byte[data.length];
			for (int i = 0; i < splits.length; i++) {
				FileSplit split = (FileSplit) splits[i];
				assertEquals(i * c[1], split.getStart());
				assertEquals(c[1], split.getLength());
				RecordReader<BytesWritable, BytesWritable> reader = format
						.getRecordReader(split, job, Reporter.NULL);
				BytesWritable key = reader.createKey();
				BytesWritable value = reader.createValue();
				// pos is the absolute offset in the file; each record fills 10 key bytes and then
				// 90 value bytes there.
				int pos = (int) split.getStart();
				while (reader.next(key, value)) {
					assertEquals(10, key.getLength());
					assertEquals(90, value.getLength());
					System.arraycopy(key.getBytes(), 0, read, pos, 10);
					System.arraycopy(value.getBytes(), 0, read, pos + 10, 90);
					pos += 100;
				}
				// The last record must end exactly at the split's end, so no record crosses a
				// boundary and none is skipped.
				assertEquals(split.getStart() + split.getLength(), pos);
				reader.close();
			}
			// Matching the whole array shows the splits cover the file with no gaps or overlaps.
			assertArrayEquals(data, read);
			// a closed reader has let go of its file
			UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory
					.getOperatingSystemMXBean();
			// The cast only works on a Unix-like JVM; the descriptor count before opening must
			// equal the count after closing.
			long open = os.getOpenFileDescriptorCount();
			format.getRecordReader(splits[0], job, Reporter.NULL).close();
			assertEquals(open, os.getOpenFileDescriptorCount());
		}
	}

	@Test
	public void sortJobWritesEveryRecordInKeyOrder() throws Exception {
		File in = folder.newFolder("in");
		File out = new File(folder.getRoot(), "out");
		byte[] data = writeInput(in, 300);
		// The 30000 bytes of input with a block size of 10050, rounded down to 10000, give three
		// splits.
		JobConf conf = conf(10050);
		ByteOutputFormat.setFinalSync(conf, true);
		// With one reducer, all output goes to the single file part-00000.
		assertEquals(0, ToolRunner.run(conf, new Sort(), new String[] { "-r",
				"1", "-inFormat", "ByteInputFormat", "-outFormat",
				"ByteOutputFormat", in.getPath(), out.getPath() }));

		byte[][] records = new byte[300][];
		for (int i = 0; i < records.length; i++) {
			records[i] = Arrays.copyOfRange(data, i * 100, i * 100 + 100);
		}
		// Only the first 10 bytes, the key, decide the order.
		Arrays.sort(records, (a, b) -> WritableComparator.compareBytes(a, 0,
				10, b, 0, 10));
		byte[] expected = new byte[data.length];
		for (int i = 0; i < records.length; i++) {
			System.arraycopy(records[i], 0, expected, i * 100, 100);
		}
		assertArrayEquals(expected,
				Files.readAllBytes(new File(out, "part-00000").toPath()));
	}

}
