// Stand-in for Iris's FullyBufferedMultiBufferSource: the buffer source whose mod-forced flushes ModFlushSkip recognises by class name.
package net.irisshaders.batchedentityrendering.impl;

public class FullyBufferedMultiBufferSource {
}
