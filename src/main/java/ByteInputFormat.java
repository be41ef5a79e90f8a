/*
 * Reads each file split as a series of fixed 100-byte records, handing each one out as a 10-byte
 * key and a 90-byte value. computeSplitSize rounds split sizes down to a multiple of the record
 * length, so each split holds whole records. getRecordReader wraps each split in a
 * BytesRecordReader, which opens the split's file and seeks to the split start. Each next call
 * then reads until one full record is buffered and advances curPos. curPos drives both the
 * end-of-split test and getProgress.
 */
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class ByteInputFormat extends
		FileInputFormat<BytesWritable, BytesWritable> {

	static class BytesRecordReader implements
			RecordReader<BytesWritable, BytesWritable> {
		/**
		 * Holds one 100-byte record
		 */
		private byte[] buffer = new byte[recordLength];

		private int KEY_LENGTH = 10;

		private int VALUE_LENGTH = 90;

		private FileSystem fs;

		private FSDataInputStream fsDataInputStream;

		private long split_start = 0;

		private long split_end = 0;

		private long curPos = 0;

		private int bytesRead = 0;

		public BytesRecordReader(Configuration job, FileSplit split)
				throws IOException {			
			fs = split.getPath().getFileSystem(job);
			split_start = split.getStart();
			// split_end is exclusive: a split starting at 200 with length 300 covers bytes 200 to
			// 499, three records.
			split_end = split_start + split.getLength();

			fsDataInputStream = fs.open(split.getPath());
			fsDataInputStream.seek(split_start);
			curPos = split_start;
		}

		@Override
		public void close() throws IOException {
			fsDataInputStream.close();
		}

		@Override
		public BytesWritable createKey() {
			return new BytesWritable();
		}

		@Override
		public BytesWritable createValue() {
			return new BytesWritable();
		}

		@Override
		public long getPos() throws IOException {
			return fsDataInputStream.getPos();
		}

		@Override
		public float getProgress() throws IOException {
			// An empty split reports zero progress instead of dividing by zero.
			if (split_start == split_end) {
				return 0;
			} else {
				return Math.min(1.0f, (curPos - split_start)
						/ (float) (split_end - split_start));
			}
		}

		@Override
		public boolean next(BytesWritable key, BytesWritable value)
				throws IOException {

			// With an aligned start, e.g. start 200 and end 500, calls return the records at 200,
			// 300 and 400, then false.
			if (curPos < split_end) {
				
				// Read 100 bytes until we got the record
				int totalReadBytes = 0;
				int totalToRead = recordLength;
				// A read may return fewer bytes than asked, e.g. 60 then 40, so each chunk is
				// appended at totalReadBytes and the next request shrinks by what arrived.
				while (totalReadBytes != recordLength){
					byte[] tmpBuffer = new byte[recordLength];			
					bytesRead = fsDataInputStream.read(tmpBuffer,0,totalToRead);


					System.arraycopy(tmpBuffer, 0, buffer, totalReadBytes, bytesRead);	
					totalReadBytes += bytesRead;			
					totalToRead -= bytesRead;

					if (totalToRead == 0){
						// The key takes record bytes 0 to 9 and the value takes bytes 10 to 99.
						key.set(buffer, 0, KEY_LENGTH);
						value.set(buffer, KEY_LENGTH, totalReadBytes-KEY_LENGTH);
						// curPos moves only once a whole record has been assembled.
						curPos += totalReadBytes;		
					}
				}
				
				return true;
			} else {
				return false;
			}

		}
	}

	private static int recordLength = 100;

	/**
	 * Rounds the split size down to a multiple of recordLength so that a
	 * record is not separated into two different splits
	 */
	@Override
	protected long computeSplitSize(long blockSize, long minSize, long maxSize) {
		long defaultSize = super.computeSplitSize(blockSize, minSize, maxSize);
		// Special Treatment for byte-format file
		if (defaultSize < recordLength) {
			return recordLength;
		} else {
			// Find the largest size divisible by recordLength
			long splitSize = (long) Math.floor((double) defaultSize
					/ recordLength)
					* recordLength;
			return splitSize;
		}
	}

	@Override
	public RecordReader<BytesWritable, BytesWritable> getRecordReader(
			InputSplit split, JobConf job, Reporter reporter)
			throws IOException {
		return new BytesRecordReader(job, (FileSplit) split);
	}

}
