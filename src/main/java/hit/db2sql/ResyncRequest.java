package hit.db2sql;

import java.io.IOException;

class ResyncRequest extends HitStatement {

	ResyncRequest(Db2Connection c) {
		super(c);
	}


	synchronized void resync() throws IOException {
		if (ConnectionInfo.getTraceLevel() >= 1) {
			ConnectionInfo.trace("RESYNC EXCSAT", this);
		}

		try {
			initStreams();
			requestWriter.beginRequest();
			int tag = requestWriter.beginDss(208, 1, 1);
			int exCsatTag = requestWriter.beginObject(4161);
			requestWriter.writeString(4423, "Windows95", 500);
			requestWriter.writeString(4461, "USA", 500);
			int tag2 = requestWriter.beginObject(4446);
			requestWriter.writePadded(ConnectionInfo.jobName, 500);
			requestWriter.writePadded(".", 500);
			requestWriter.writeCodepoint('{');
			requestWriter.endObject(tag2);
			int tag3 = requestWriter.writeCodepoint(0);			// reserve slot
			requestWriter.writeCodepoint(5124);
			// manager codepoint / level pairs
			requestWriter.writeCodepoint(5123);
			requestWriter.writeCodepoint(7);
			requestWriter.writeCodepoint(5236);
			requestWriter.writeCodepoint(5);
			requestWriter.writeCodepoint(9223);
			requestWriter.writeCodepoint(6);
			requestWriter.writeCodepoint(5313);
			requestWriter.writeCodepoint(5);
			requestWriter.writeCodepoint(5324);
			requestWriter.writeCodepoint(500);
			requestWriter.endObject(tag3);
			requestWriter.endObject(exCsatTag);
			requestWriter.endObject(tag);
			flushRequest();
			replyReader.readReply();
		}
		finally {
			closeStreams();
		}
	}


	synchronized int resyncUow(int uowState, Db2Buffer xid, LogField before, LogField after) throws IOException {
		if (ConnectionInfo.getTraceLevel() >= 5) {
			ConnectionInfo.trace("REQUEST RESYNC TO UOWSTATE: " + uowState, this);
		}

		try {
			initStreams();
			requestWriter.beginRequest();
			int tag = requestWriter.beginDss(208, 81, 1);
			int tag2 = requestWriter.beginObject(4201);
			requestWriter.writeScalar(4586, 1);
			int tag3 = requestWriter.beginObject(4522);
			requestWriter.writeBytes(xid.getFormatId());
			requestWriter.writeBytes(xid.getGlobalTransactionId());
			requestWriter.writeBytes(xid.getBranchQualifier());
			requestWriter.endObject(tag3);
			requestWriter.writeScalar(4524, uowState);
			requestWriter.endObject(tag2);
			requestWriter.endObject(tag);

			int tag4 = requestWriter.beginDss(208, 83, 1);
			int tag5 = requestWriter.beginObject(4207);
			requestWriter.writeInt(8464, before.rdbName);
			requestWriter.writeInt(4484, before.logName);
			requestWriter.writeInt(4485, before.logTimestamp);
			requestWriter.writeInt(4208, before.connectionToken);
			requestWriter.writeInt(4584, before.ipAddress);
			requestWriter.writeInt(4573, before.tcpHost);
			requestWriter.endObject(tag5);
			requestWriter.endObject(tag4);

			int tag6 = requestWriter.beginDss(208, 3, 1);
			int tag7 = requestWriter.beginObject(4207);
			requestWriter.writeInt(8464, after.rdbName);
			requestWriter.writeInt(4484, after.logName);
			requestWriter.writeInt(4485, after.logTimestamp);
			requestWriter.writeInt(4208, after.connectionToken);
			requestWriter.writeInt(4584, after.ipAddress);
			requestWriter.writeInt(4573, after.tcpHost);
			requestWriter.endObject(tag7);
			requestWriter.endObject(tag6);
			flushRequest();

			replyReader.readReply();
			int state = this.replyReader.readReplyCode();
			if (ConnectionInfo.getTraceLevel() >= 5) {
				ConnectionInfo.trace("SERVER RETURNS UOWSTATE: " + state, this);
			}

			requestWriter.beginRequest();
			int tag8 = requestWriter.beginDss(208, 1, 1);
			int tag9 = requestWriter.beginObject(4201);
			requestWriter.writeScalar(4586, 3);
			requestWriter.endObject(tag9);
			requestWriter.endObject(tag8);
			flushRequest();
			replyReader.readReply();

			return state;
		}
		finally {
			closeStreams();
		}
	}


	public synchronized void close() {
		closed = true;
	}

}
