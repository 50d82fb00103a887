package net.evledex.lda;

public interface LDAsourcesCollectionListener {
	void ldaSourcesCollectionDidStartRefresh(LDAsourcesCollection collection, LDAsource source);

	void ldaSourcesCollectionDidFinishRefresh(LDAsourcesCollection collection, LDAsource source, Boolean success);
}
