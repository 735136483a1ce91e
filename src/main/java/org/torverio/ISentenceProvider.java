package org.torverio;

public interface ISentenceProvider {
		/**
		 * TorverioPage and TorverioPanel both resolve keys through TorverioApplication.getSentence.
		 */
		public String getSentence(final String sentenceKey);
}
