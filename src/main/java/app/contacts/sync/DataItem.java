/*
 * Holds one row of the contacts Data table read through DataQuery.projection, with each data and
 * sync column kept as a CellValue that remembers the cursor's storage type. toBytes serializes the
 * row for export: six fixed header fields first, then only the non-null cells tagged with name and
 * type, all preceded by a count of written entries. toString gives a similar text form for logging
 * and also skips null cells. The constructor reads columns by position, so the projection order
 * and the constructor's order must stay in step.
 */
package app.contacts.sync;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Data;

import com.taldalio.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DataItem
{
	public Long id = null;
	public String mimetype = null;
    public Long rawContactId = null;
    public int isPrimary;
    public int isSuperPrimary;
    public int dataVersion;

    /**
     * Captures one cursor cell as its storage type plus a boxed value: Long for integers, Double
     * for floats, String, byte[] for blobs, or null.
     */
    public class CellValue {
    	public int type;
    	public Object value;
    	public CellValue(Cursor c, int col) {
    		type = c.getType(col);
	    	switch (type) {
		    	case Cursor.FIELD_TYPE_NULL:
		    		value = null;
		    		break;
		    	case Cursor.FIELD_TYPE_INTEGER:
		    		value = new Long(c.getLong(col));
		    		break;
		    	case Cursor.FIELD_TYPE_FLOAT:
		    		value = new Double(c.getDouble(col));
		    		break;
		    	case Cursor.FIELD_TYPE_STRING:
		    		value = c.getString(col);
		    		break;
		    	case Cursor.FIELD_TYPE_BLOB:
		    		value = c.getBlob(col);
		    		break;
		    	// An unrecognized type is stored as a null cell and reported through Log.wtf.
		    	default:
		    		type = Cursor.FIELD_TYPE_NULL;
		    		value = null;
		    		Log.wtf("acme.Data::AnyType", "Invalid type");
	    	}
    	}
    	
    	/**
    	 * Only string cells yield text; an integer cell gives null, so a DATA5 stored as the
    	 * integer 42 returns null rather than "42".
    	 */
    	public String asString()
    	{
    		switch (type) {
    			case Cursor.FIELD_TYPE_NULL:
    				return null;
    			case Cursor.FIELD_TYPE_STRING:
    				return (String)value;
    			default:
    				return null;
    		}
    	}
    	
		/**
		 * value is null for a null cell, so callers check FIELD_TYPE_NULL before calling this.
		 */
		public String toString() {
    		return value.toString();
    	}
    }
    public CellValue data1 = null;
    public CellValue data2 = null;
    public CellValue data3 = null;
    public CellValue data4 = null;
    public CellValue data5 = null;
    public CellValue data6 = null;
    public CellValue data7 = null;
    public CellValue data8 = null;
    public CellValue data9 = null;
    public CellValue data10 = null;
    public CellValue data11 = null;
    public CellValue data12 = null;
    public CellValue data13 = null;
    public CellValue data14 = null;
    public CellValue data15 = null;
    public CellValue dataSync1 = null;
    public CellValue dataSync2 = null;
    public CellValue dataSync3 = null;
    public CellValue dataSync4 = null;

    /**
     * The projection lists 25 columns, read by index 0 to 24: six header columns, DATA1 to DATA15,
     * then SYNC1 to SYNC4.
     */
    public final static class DataQuery {
        public static final String[] projection;
        public static final Uri contentUri;

        static {
            projection = new String[] {
                    Data._ID,
                    Data.MIMETYPE,
                    Data.RAW_CONTACT_ID,
                    Data.IS_PRIMARY,
                    Data.IS_SUPER_PRIMARY,
                    Data.DATA_VERSION,
                    // 6 columns:
                    Data.DATA1,
                    Data.DATA2,
                    Data.DATA3,
                    Data.DATA4,
                    Data.DATA5,
                    Data.DATA6,
                    Data.DATA7,
                    Data.DATA8,
                    Data.DATA9,
                    Data.DATA10,
                    Data.DATA11,
                    Data.DATA12,
                    Data.DATA13,
                    Data.DATA14,
                    Data.DATA15,
                    Data.SYNC1,
                    Data.SYNC2,
                    Data.SYNC3,
                    Data.SYNC4
            };
            contentUri = Data.CONTENT_URI;
       }
    }

    public DataItem(Cursor c)
    {
    	// col advances once per field, so each assignment line stands for one projection column in
    	// order.
    	int col = 0;
    	this.id = c.getLong(col++);
    	this.mimetype = c.getString(col++);
    	this.rawContactId = c.getLong(col++);
    	this.isPrimary = c.getInt(col++);
    	this.isSuperPrimary = c.getInt(col++);
    	this.dataVersion = c.getInt(col++);
    	this.data1 = new CellValue(c, col++);
    	this.data2 = new CellValue(c, col++);
    	this.data3 = new CellValue(c, col++);
    	this.data4 = new CellValue(c, col++);
    	this.data5 = new CellValue(c, col++);
    	this.data6 = new CellValue(c, col++);
    	this.data7 = new CellValue(c, col++);
    	this.data8 = new CellValue(c, col++);
    	this.data9 = new CellValue(c, col++);
    	this.data10 = new CellValue(c, col++);
    	this.data11 = new CellValue(c, col++);
    	this.data12 = new CellValue(c, col++);
    	this.data13 = new CellValue(c, col++);
    	this.data14 = new CellValue(c, col++);
    	this.data15 = new CellValue(c, col++);
    	this.dataSync1 = new CellValue(c, col++);
    	this.dataSync2 = new CellValue(c, col++);
    	this.dataSync3 = new CellValue(c, col++);
    	this.dataSync4 = new CellValue(c, col++);
    }
    
    /**
     * Null cells, whether absent or stored as NULL, add nothing, which keeps log lines short.
     */
    public final void appendValue(StringBuilder sb, String name, CellValue cv)
    {
    	if (cv == null)
    		return;
    	if (cv.type == Cursor.FIELD_TYPE_NULL)
    		return;
		sb.append(", " + name + "[" + cv.type + "]: ");
		sb.append(cv.toString());
    }

    /**
     * Writes name, type and payload for a non-null cell and returns 1, or writes nothing and
     * returns 0, so toBytes can count entries. For example, a string cell "abc" in data1 is
     * written as UTF "data1", int 3 (FIELD_TYPE_STRING), then UTF "abc". Blobs are prefixed with
     * their length.
     */
    public final int writeValue(DataOutputStream out, String name, CellValue cv) throws IOException
    {
    	if (cv == null)
    		return 0;

    	if (cv.type == Cursor.FIELD_TYPE_NULL)
    		return 0;

    	out.writeUTF(name);

    	out.writeInt(cv.type);

    	switch (cv.type) {
	    	case Cursor.FIELD_TYPE_NULL:
	    		break;
	    	case Cursor.FIELD_TYPE_INTEGER:
	    		out.writeLong((Long)cv.value);
	    		break;
	    	case Cursor.FIELD_TYPE_FLOAT:
	    		out.writeDouble((Double)cv.value);
	    		break;
	    	case Cursor.FIELD_TYPE_STRING:
	    		out.writeUTF((String)cv.value);
	    		break;
	    	case Cursor.FIELD_TYPE_BLOB:
	    		byte[] bytes = (byte[])cv.value;
	    		out.writeInt(bytes.length);
	    		out.write(bytes, 0, bytes.length);
	    		break;
	    	default:
	    		Log.wtf("acme.Data::AnyType", "Invalid type");
	    		break;
    	}
    	return 1;
    }
    
	/**
	 * The variable entries go into a separate buffer first because their count must come before
	 * them but is only known after every writeValue call.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(out);
		try {
			ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
			DataOutputStream bodyStream = new DataOutputStream(bodyBytes);

            bodyStream.writeUTF("_id");
            bodyStream.writeLong(this.id);
            
            bodyStream.writeUTF("mimetype");
            bodyStream.writeUTF(this.mimetype);

            bodyStream.writeUTF("raw_contact_id");
            bodyStream.writeLong(this.rawContactId);

            bodyStream.writeUTF("is_primary");
            bodyStream.writeInt(this.isPrimary);
            
            bodyStream.writeUTF("is_super_primary");
            bodyStream.writeInt(this.isSuperPrimary);

            bodyStream.writeUTF("data_version");
            bodyStream.writeInt(this.dataVersion);

            // The six header fields written above count as entries; for example, a row with only
            // data1 and data2 set gives a count of 8.
            int valuesCount = 6;
            
            valuesCount += writeValue(bodyStream, "data1", this.data1);
            valuesCount += writeValue(bodyStream, "data2", this.data2);
            valuesCount += writeValue(bodyStream, "data3", this.data3);
            valuesCount += writeValue(bodyStream, "data4", this.data4);
            valuesCount += writeValue(bodyStream, "data5", this.data5);
            valuesCount += writeValue(bodyStream, "data6", this.data6);
            valuesCount += writeValue(bodyStream, "data7", this.data7);
            valuesCount += writeValue(bodyStream, "data8", this.data8);
            valuesCount += writeValue(bodyStream, "data9", this.data9);
            valuesCount += writeValue(bodyStream, "data10", this.data10);
            valuesCount += writeValue(bodyStream, "data11", this.data11);
            valuesCount += writeValue(bodyStream, "data12", this.data12);
            valuesCount += writeValue(bodyStream, "data13", this.data13);
            valuesCount += writeValue(bodyStream, "data14", this.data14);
            valuesCount += writeValue(bodyStream, "data15", this.data15);
            valuesCount += writeValue(bodyStream, "data_sync1", this.dataSync1);
            valuesCount += writeValue(bodyStream, "data_sync2", this.dataSync2);
            valuesCount += writeValue(bodyStream, "data_sync3", this.dataSync3);
            valuesCount += writeValue(bodyStream, "data_sync4", this.dataSync4);

            byte[] body = bodyBytes.toByteArray();
            
            stream.writeInt(valuesCount);

            stream.write(body, 0, body.length);
		} catch (IOException e) {
			// The exception is only printed, so the returned array may be partial or empty.
			e.printStackTrace();
		}
		return out.toByteArray();
	}
	
	/**
	 * Returns null unless data4 is stored as a string cell.
	 */
	final public String getData4() {
		return data4.asString();
	}

	public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append("{");
    	sb.append("_id" + ":" + this.id);
    	sb.append(", " + "raw_contact_id" + ":" + this.rawContactId);
    	sb.append(", " + "mimetype" + ":" + this.mimetype);
    	sb.append(", " + "v:" + this.dataVersion);
    	appendValue(sb, "data1", this.data1);
    	appendValue(sb, "data2", this.data2);
    	appendValue(sb, "data3", this.data3);
    	appendValue(sb, "data4", this.data4);
    	appendValue(sb, "data5", this.data5);
    	appendValue(sb, "data6", this.data6);
    	appendValue(sb, "data7", this.data7);
    	appendValue(sb, "data8", this.data8);
    	appendValue(sb, "data9", this.data9);
    	appendValue(sb, "data10", this.data10);
    	appendValue(sb, "data11", this.data11);
    	appendValue(sb, "data12", this.data12);
    	appendValue(sb, "data13", this.data13);
    	appendValue(sb, "data14", this.data14);
    	appendValue(sb, "data15", this.data15);
    	appendValue(sb, "data_sync1", this.dataSync1);
    	appendValue(sb, "data_sync2", this.dataSync2);
    	appendValue(sb, "data_sync3", this.dataSync3);
    	appendValue(sb, "data_sync4", this.dataSync4);
    	sb.append("}");
    	return sb.toString();
    }

}
