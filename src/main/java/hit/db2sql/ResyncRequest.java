/*
 * Builds resynchronisation requests with an inherited request writer, sends them and reads the
 * replies. resync sends one request carrying two encoded strings, an external name built from the
 * connection's job name, and a list of manager and level number pairs. resyncUow sends a
 * unit-of-work identifier with a state plus two sync-log records in a single send, reads back the
 * server's state, then sends a closing request and returns that state. Each method opens the
 * streams, resets the writer, closes nested blocks in reverse order of opening and closes the
 * streams in a finally block.
 */
package hit.db2sql;

import java.io.IOException;

class ResyncRequest extends HitStatement {

	ResyncRequest(Db2Connection c) {
		super(c);
	}


	/**
	 * synchronized because resync, resyncUow and close share the inherited writer, reader and
	 * closed flag.
	 */
	synchronized void resync() throws IOException {
		if (connection.getTraceLevel() >= 1) {
			connection.trace("RESYNC EXCSAT", this);
		}

		try {
			openStreams();
			requestWriter.reset();
			int headerTag = requestWriter.writeHeader(208, 1, 1);
			int exCsatTag = requestWriter.beginBlock(4161);
			requestWriter.writeEncodedStringBlock(4423, "Windows95", 500);
			requestWriter.writeEncodedStringBlock(4461, "USA", 500);
			int extNamTag = requestWriter.beginBlock(4446);
			// The external name is the job name, a dot, then the char '{' written as a two-byte
			// value, all inside one block.
			requestWriter.writeStringWithEncoding(connection.jobName, 500);
			requestWriter.writeStringWithEncoding(".", 500);
			requestWriter.writeShort('{');
			requestWriter.endBlock(extNamTag);
			// Like beginBlock, this write returns a tag; the zero slot is closed by the matching
			// endBlock after the pairs.
			int mgrLvlLsTag = requestWriter.writeShort(0);			// reserve slot
			requestWriter.writeShort(5124);
			// manager codepoint / level pairs
			requestWriter.writeShort(5123);
			requestWriter.writeShort(7);
			requestWriter.writeShort(5236);
			requestWriter.writeShort(5);
			requestWriter.writeShort(9223);
			requestWriter.writeShort(6);
			requestWriter.writeShort(5313);
			requestWriter.writeShort(5);
			requestWriter.writeShort(5324);
			requestWriter.writeShort(500);
			requestWriter.endBlock(mgrLvlLsTag);
			// Blocks end innermost first, so each tag closes only after everything written inside
			// it.
			requestWriter.endBlock(exCsatTag);
			requestWriter.endBlock(headerTag);
			sendRequest();
			// The reply is read and discarded before the finally block closes the streams.
			replyReader.readNext();
		}
		finally {
			// Runs on success and when a write or read throws, and the IOException still reaches
			// the caller.
			closeStreams();
		}
	}


	synchronized int resyncUow(int uowState, UowId xid, SyncLog before, SyncLog after) throws IOException {
		if (connection.getTraceLevel() >= 5) {
			connection.trace("REQUEST RESYNC TO UOWSTATE: " + uowState, this);
		}

		try {
			openStreams();
			requestWriter.reset();
			int requestHeaderTag = requestWriter.writeHeader(208, 81, 1);
			int requestTag = requestWriter.beginBlock(4201);
			// The same code is written with value 1 here and with 3 in the closing request below.
			requestWriter.writeByteBlock(4586, 1);
			int uowIdTag = requestWriter.beginBlock(4522);
			// The unit-of-work id goes out as text, then timestamp bytes, then sequence bytes, in
			// that order.
			requestWriter.writeString(xid.getText());
			requestWriter.writeBytes(xid.getTimestamp());
			requestWriter.writeBytes(xid.getSequence());
			requestWriter.endBlock(uowIdTag);
			requestWriter.writeByteBlock(4524, uowState);
			requestWriter.endBlock(requestTag);
			requestWriter.endBlock(requestHeaderTag);

			// The before and after records use the same field codes in the same order and differ
			// only in the second header argument, 83 versus 3.
			int beforeHeaderTag = requestWriter.writeHeader(208, 83, 1);
			int beforeLogTag = requestWriter.beginBlock(4207);
			requestWriter.writeBytesBlock(8464, before.hostName);
			requestWriter.writeBytesBlock(4484, before.logName);
			requestWriter.writeBytesBlock(4485, before.logTimestamp);
			requestWriter.writeBytesBlock(4208, before.connectionToken);
			requestWriter.writeBytesBlock(4584, before.address);
			requestWriter.writeBytesBlock(4573, before.payload);
			requestWriter.endBlock(beforeLogTag);
			requestWriter.endBlock(beforeHeaderTag);

			int afterHeaderTag = requestWriter.writeHeader(208, 3, 1);
			int afterLogTag = requestWriter.beginBlock(4207);
			requestWriter.writeBytesBlock(8464, after.hostName);
			requestWriter.writeBytesBlock(4484, after.logName);
			requestWriter.writeBytesBlock(4485, after.logTimestamp);
			requestWriter.writeBytesBlock(4208, after.connectionToken);
			requestWriter.writeBytesBlock(4584, after.address);
			requestWriter.writeBytesBlock(4573, after.payload);
			requestWriter.endBlock(afterLogTag);
			requestWriter.endBlock(afterHeaderTag);
			sendRequest();

			replyReader.readNext();
			// getUowState reads from the reply loaded by readNext, so that call must come first.
			int state = this.replyReader.getUowState();
			if (connection.getTraceLevel() >= 5) {
				connection.trace("SERVER RETURNS UOWSTATE: " + state, this);
			}

			// The streams stay open, so the closing request reuses them after only a writer reset.
			requestWriter.reset();
			int endHeaderTag = requestWriter.writeHeader(208, 1, 1);
			int endTag = requestWriter.beginBlock(4201);
			requestWriter.writeByteBlock(4586, 3);
			requestWriter.endBlock(endTag);
			requestWriter.endBlock(endHeaderTag);
			sendRequest();
			replyReader.readNext();

			// Returns the state from the first reply, not anything from the closing reply.
			return state;
		}
		finally {
			closeStreams();
		}
	}


	public synchronized void close() {
		// Only sets the flag, since each method above already closes its streams itself.
		closed = true;
	}

}
