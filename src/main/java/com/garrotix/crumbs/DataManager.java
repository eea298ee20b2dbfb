/*
 * Keeps named chains of locations in two stores: rows of an SQLite table named "locations", where
 * a chain is every row sharing one chain value, and read-only KML files in a directory, one file
 * per chain. Each store's static list method builds lightweight Chain descriptors, and points are
 * read through a cursor in a fixed order: getCursor, then readOne repeatedly until it returns
 * null, then closeCursor. The AbstractChain helpers drive that loop to replace a list or to merge
 * points into it with shifted times. ChainDB can also write, rename and delete rows, while
 * ChainKML only renames or deletes files.
 */
package com.garrotix.crumbs;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Manage storage and retrieval of data
 */
public class DataManager {
    /** time display format */
    protected static SimpleDateFormat dateformat = new SimpleDateFormat("yy-MM-dd/hh:mm:ssaaa");

    /** operating system file separator */
    protected static String pathseparator = System.getProperty("file.separator");

    /** our working data model */
    public static interface Chain {
        /** set name, time and length */
        public Chain setName(String name);
        /**
         * Each setter returns the chain itself, so calls can be strung together, as in
         * c.setName(n).setTime(t).
         */
        public Chain setTime(long time);
        public Chain setLength(long length);

        /** check existence of this chain */
        public boolean exists();

        /** get the chain name */
        public String getName();

        /** get the chain create time */
        public long getTime();

        /** get the chain length */
        public long getLength();

        /** rename this chain */
        public void rename(String name);

        /** remove this chain */
        public void delete();

        /** get a cursor of this chain */
        public Object getCursor();

        /** count the cursor */
        public int getCount(Object cursor);

        /** read one location from a cursor and move next */
        public Location readOne(Object cursor);

        /** read cursor and replace list with it */
        public Location readReplace(Object cursor,ArrayList<Location> list);

        /** read cursor and prepend at the beginning of list */
        public Location readPrepend(Object cursor,ArrayList<Location> list);

        /** read cursor and append at the end of list */
        public Location readAppend(Object cursor,ArrayList<Location> list);

        /** close the chain cursor */
        public void closeCursor(Object cursor);

        /** store a list of locations as this chain */
        public void write(ArrayList<Location> locations);

        /** display the chain info */
        public String toString();
    }

    /**
     * basic implementation
     */
    public static abstract class AbstractChain implements Chain {
        /** the descriptor for this chain */
        public Object root = null;

        /** the name of this chain */
        public String name = null;

        /** the time of this chain */
        public long time = -1;

        /** the length of this chain */
        public long length = -1;

        /**
         * @param root - object containing this chain
         * @param name - name of this chain
         * @param time - time of this chain
         * @param length - length of this chain
         */
        public AbstractChain(Object root,String name,long time,long length) {
            // root is the SQLiteDatabase for ChainDB and the directory File for ChainKML, and
            // subclasses cast it back. A time or length of -1 means unknown, which toString
            // checks.
            this.root       = root;
            this.name       = name;
            this.time       = time;
            this.length     = length;
        }

        /**
         * basic constructor for inheritance
         */
        public AbstractChain(Object root)                               { this(root,null,-1L,-1L);   }
        /**
         * The shorter constructors fill in -1 for any time or length they are not given.
         */
        public AbstractChain(Object root,String name)                   { this(root,name,-1L,-1L);   }
        public AbstractChain(Object root,String name,long time)         { this(root,name,time,-1L);  }

        /**
         * accessor from {@link Chain}
         */
        public long getLength() { return length; }
        public String getName() { return name;   }
        public long getTime()   { return time;   }
        public Chain setLength(long length) { this.length = length; return this; }
        public Chain setName(String name)   { this.name   = name;   return this; }
        public Chain setTime(long time)     { this.time   = time;   return this; }

        /** ways of merging read locations into a list */
        public static final int ACTION_PREPEND = 2;
        public static final int ACTION_APPEND  = 3;
        public static final int ACTION_REPLACE = 1;

        /**
         * @param cursor - the cursor
         * @param list   - the output object
         */
        public Location readReplace(Object cursor,ArrayList<Location> list) {
            Location ret = null;
            Location loc;
            list.clear();
            while ( (loc=readOne(cursor)) != null)
                list.add(ret=loc);
            return ret;
        }

        /**
         * The list must not be empty, because list.get(0) sets the target time. Read points are
         * inserted at the front in read order and then shifted so the last one lands 1000 ms
         * before the old first. For example, with the old first at 50000 and reads at 10000 and
         * 20000, dtime = 49000 - 20000 = 29000, giving 39000 and 49000.
         */
        public Location readPrepend(Object cursor,ArrayList<Location> list) {
            Location ret = null;
            Location loc;
            long dtime = list.get(0).getTime()-1000;
            int i = 0;
            long last = 0;
            while ( (loc=readOne(cursor)) != null) {
                ret = loc;
                list.add(i++,loc);
                last   = loc.getTime();
            }
            // last holds the time of the final point read, so dtime becomes the offset that moves
            // it to the target. If nothing was read, i stays 0 and the loop below shifts nothing.
            dtime -= last;
            while (--i >= 0) {
                Location inserted = list.get(i);
                inserted.setTime(inserted.getTime()+dtime);
            }
            return ret;
        }

        /**
         * The list must not be empty. The first read point is moved to 1000 ms after the current
         * last point, and every later point gets the same offset, so the gaps between them are
         * kept. For example, with the last point at 50000 and reads at 10000 and 12000, dtime =
         * 51000 - 10000 = 41000, giving 51000 and 53000.
         */
        public Location readAppend(Object cursor,ArrayList<Location> list) {
            Location ret = null;
            Location loc;
            long last = -1;
            long dtime = list.get(list.size()-1).getTime()+1000;
            while ( (loc=readOne(cursor)) != null) {
                ret = loc;
                list.add(loc);
                // last is still -1 only for the first point read, so the offset is fixed once,
                // from that point alone.
                if (last < 0) {
                    last   = loc.getTime();
                    dtime -= last;
                }
                loc.setTime(loc.getTime()+dtime);
            }
            return ret;
        }

        /** chains are equal by name */
        @Override
        public boolean equals(Object other) {
            // Equality uses the name only, so a database chain and a KML file with the same name
            // are equal. name must be non-null here and in hashCode.
            return other instanceof Chain && name.equals(((Chain) other).getName());
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            // A known length prints the name, then the length and creation time on a second line.
            // A known time alone prints the name and time, and otherwise only the name is shown.
            if (length >= 0)    return String.format("%s\n%d @%s",name,length,dateformat.format(new Date(time)));
            else if (time >= 0) return String.format("%s\n@%s",name,dateformat.format(new Date(time)));
            return name;
        }
    }

    /**
     * Rows are stored as latitude, longitude, altitude, accuracy, chain, ctime, and readOne reads
     * these columns by position.
     */
    public static class ChainDB extends AbstractChain {
        public ChainDB(SQLiteDatabase root,String name,long time,long length) { super(root,name,time,length); }

        /**
         * Groups rows by chain, taking the earliest ctime as the chain time and the row count as
         * its length, with the newest chains first. An empty table gives an empty vector.
         */
        public static Vector<Chain> list(SQLiteDatabase root) {
            Vector<Chain> ret = new Vector<Chain>();
            Cursor cursor = root.query("locations", new String[] { "chain","MIN(ctime) AS minctime","COUNT(*)" }, null, null, "chain", null, "minctime DESC", null);
            // list all chains
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do { ret.add(new ChainDB(root,cursor.getString(0),cursor.getLong(1),cursor.getLong(2))); } while (cursor.moveToNext());
            }
            cursor.close();
            return ret;
        }

        /**
         * Rows come in ctime order. The cursor is returned already on the first row, or closed and
         * replaced by null when the chain has no rows.
         */
        public Cursor getCursor() {
            Cursor cursor = ((SQLiteDatabase) root).query( "locations", new String[] { "latitude","longitude","altitude","accuracy","chain","ctime" }, "chain=?", new String[] { name }, null, null, "ctime ASC" );
            if (cursor.moveToFirst()) return cursor;
            cursor.close();
            return null;
        }

        public void closeCursor(Object cursor) {
            ((Cursor) cursor).close();
        }

        public int getCount(Object cursor)      { return getCount((Cursor) cursor);   }
        public int getCount(Cursor cursor)      { return cursor.getCount();           }
        public final Location readOne(Object cursor) { return readOne((Cursor) cursor); }

        /**
         * Reads the current row and then advances. Column 4, the chain name, is skipped. Once the
         * cursor is past the last row the getters throw CursorIndexOutOfBoundsException, and
         * catching it returns null, which ends the read loops in AbstractChain.
         */
        public Location readOne(Cursor cursor) {
            Location loc = null;
            try {
                loc = new Location("gps");
                loc.setLatitude(cursor.getDouble(0));
                loc.setLongitude(cursor.getDouble(1));
                loc.setAltitude(cursor.getDouble(2));
                loc.setAccuracy(cursor.getFloat(3));
                loc.setTime(cursor.getLong(5));
                cursor.moveToNext();
            } catch (CursorIndexOutOfBoundsException ex) { loc = null; }
            return loc;
        }

        /**
         * Moves every row of this chain to the new name and then updates the descriptor.
         */
        public void rename(String name) {
            ((SQLiteDatabase) root).execSQL("UPDATE locations SET chain=? WHERE chain=?",new String[] { name,this.name });
            this.name = name;
        }

        public void delete() {
            ((SQLiteDatabase) root).execSQL("DELETE FROM locations WHERE chain=?",new String[] { name });
        }

        /**
         * Replaces the chain's contents: the old rows are deleted and each location is inserted
         * inside one transaction. The insert statement is compiled once and its six parameters are
         * re-bound for each row.
         */
        public void write(ArrayList<Location> locations) {
            final SQLiteDatabase sql = (SQLiteDatabase) root;
            SQLiteStatement sqls = sql.compileStatement("INSERT INTO locations (latitude,longitude,altitude,accuracy,chain,ctime) VALUES (?,?,?,?,?,?)");
            sql.beginTransaction();
            delete(); // delete the old chain to prevent conflicts
            for (Location l : locations) {
                sqls.bindDouble(1,l.getLatitude());
                sqls.bindDouble(2,l.getLongitude());
                sqls.bindDouble(3,l.getAltitude());
                sqls.bindDouble(4,l.getAccuracy());
                sqls.bindString(5,name);
                sqls.bindLong(6,l.getTime());
                sqls.executeInsert();
            }
            // Marking the transaction successful makes endTransaction commit the delete and the
            // inserts together. Without this call they are rolled back.
            sql.setTransactionSuccessful();
            sql.endTransaction();
            sqls.close();
        }

        /**
         * True when at least one row carries this chain name.
         */
        public boolean exists() {
            Cursor cursor = ((SQLiteDatabase) root).query( "locations", new String[] { "COUNT(*)" }, "chain=?", new String[] { name }, null, null, null, null);
            boolean ret = cursor.moveToFirst() && cursor.getInt(0) > 0;
            cursor.close();
            return ret;
        }
    }

    /**
     * Each file named name.kml in the root directory is one chain. Its time is the file's
     * last-modified time and its length stays -1.
     */
    public static class ChainKML extends AbstractChain {
        protected static String suffix = ".kml";
        public ChainKML(File root,String name,long time) { super(root,name,time); }

        /**
         * The suffix is cut off for the chain name, so a file "walk.kml" gives the chain "walk",
         * since slen is 4. Files without the suffix are ignored.
         */
        public static Vector<Chain> list(File root) {
            Vector<Chain> ret = new Vector<Chain>();
            String[] ls = root.list();
            int slen = suffix.length();
            for (String f : ls) {
                if (f.endsWith(suffix))
                    ret.add(new ChainKML(root,f.substring(0,f.length()-slen),new File(root.getPath()+pathseparator+f).lastModified()));
            }
            return ret;
        }

        /**
         * returns an iterator over the "lng,lat,alt" tuples of the first coordinates in the first
         * MultiGeometry, or else the first GeometryCollection. Returns null when parsing fails or
         * neither element exists. Tuples are split on single spaces.
         */
        @Override
        public Iterator<String> getCursor() {
            Document doc = null;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations so no external entities get resolved
            try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ex) { /* parser does not support this feature */ }
            try { doc = factory.newDocumentBuilder().parse(new File(((File) root).getPath()+pathseparator+name+suffix));
            } catch (ParserConfigurationException ex) { ex.printStackTrace(); return null; } catch (SAXException ex) { ex.printStackTrace(); return null; } catch (IOException ex) { ex.printStackTrace(); return null; }
            NodeList container = doc.getElementsByTagName("MultiGeometry");
            if (container.getLength() <= 0) container = doc.getElementsByTagName("GeometryCollection");
            if (container.getLength() <= 0) return null;
            return (Arrays.asList(((Element) container.item(0)).getElementsByTagName("coordinates").item(0).getTextContent().trim().split(" "))).iterator();
        }

        public void closeCursor(Object cursor) {
        }

        /**
         * Returns -1 because the tuple count is not reported for an iterator cursor.
         */
        public int getCount(Object cursor)           { return -1;                               }
        public final Location readOne(Object cursor) { return readOne((Iterator<String>) cursor); }

        /**
         * Tuples are ordered longitude, latitude, altitude, so index 1 is latitude and index 0 is
         * longitude. KML coordinates carry no accuracy or time, so accuracy is 0 and the time is
         * the current clock, which readPrepend and readAppend then shift.
         */
        public Location readOne(Iterator<String> cursor) {
            if (!cursor.hasNext()) return null;
            String[] lnglatalt = cursor.next().trim().split(",");
            Location loc = new Location("gps");
            loc.setLatitude(Double.parseDouble(lnglatalt[1]));
            loc.setLongitude(Double.parseDouble(lnglatalt[0]));
            loc.setAltitude(Double.parseDouble(lnglatalt[2]));
            loc.setAccuracy(0f);
            loc.setTime(System.currentTimeMillis());
            return loc;
        }

        /**
         * Renames name.kml to the new name in the same directory and updates the descriptor. If
         * the old file is missing, both are left unchanged.
         */
        public void rename(String name) {
            File f = new File(((File) root).getPath()+pathseparator+this.name+suffix);
            if (f.exists()) {
                f.renameTo(new File(((File) root).getPath()+pathseparator+name+suffix));
                this.name = name;
            }
        }

        /**
         * Removes the backing file if it exists. Otherwise nothing happens.
         */
        public void delete() {
            File f = new File(((File) root).getPath()+pathseparator+name+suffix);
            if (f.exists()) f.delete();
        }

        public void write(ArrayList<Location> locations) {
            // KML chains are read-only
        }

        /**
         * Exists only while the file name.kml is present in the root directory.
         */
        public boolean exists() {
            return new File(((File) root).getPath()+pathseparator+name+suffix).exists();
        }
    }
}
