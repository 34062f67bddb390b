package es.udc.gac.flamemr;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;

/**
 * A user's word count: the job's own Mapper and Reducer, written as for Hadoop.
 */
public class WordCount {

	public enum Words {
		INPUT_WORDS
	}

	public static class TokenizerMapper
			extends org.apache.hadoop.mapreduce.Mapper<Object, Text, Text, IntWritable> {
		private final IntWritable one = new IntWritable(1);
		private final Text word = new Text();

		@Override
		protected void map(Object key, Text value, Context context) {
			StringTokenizer tokens = new StringTokenizer(value.toString());
			while (tokens.hasMoreTokens()) {
				word.set(tokens.nextToken());
				context.write(word, one);
				context.getCounter(Words.INPUT_WORDS).increment(1);
			}
		}
	}

	public static class SumReducer
			extends org.apache.hadoop.mapreduce.Reducer<Text, IntWritable, Text, IntWritable> {
		private final IntWritable sum = new IntWritable();
		/** Words seen fewer times are left out. */
		protected int minimum = 1;

		@Override
		protected void reduce(Text key, Iterable<IntWritable> values, Context context)
				throws IOException, InterruptedException {
			int total = 0;
			for (IntWritable value : values)
				total += value.get();
			sum.set(total);
			if (total >= minimum)
				context.write(key, sum);
		}
	}

	/**
	 * Writes only the words seen more than once, so some reduces write nothing.
	 */
	public static class RepeatedWordsReducer extends SumReducer {
		public RepeatedWordsReducer() {
			minimum = 2;
		}
	}
}
