package com.elretor.zombie.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A class that stores a 3 part version with "major.minor.revision" where minor and
 * revision versions can be omitted. Comparable and even readable. For when
 * you don't really need semantic versioning.
 */
public class Version implements Serializable, Comparable<Version>
{
    private static final long serialVersionUID = 1;

    /**
     * Splits on literal dots; the regex escape stops '.' from matching any character.
     */
    private static final Pattern _versionParsePattern = Pattern.compile("\\.");

    private int _major;
    private int _minor;
    private int _revision;

    public Version()
    {
        this(0, 0, 0);
    }

    public Version(int major, int minor)
    {
        this(major, minor, 0);
    }

    public Version(int major, int minor, int revision)
    {
        _major = major;
        _minor = minor;
        _revision = revision;
    }

    /**
     * @return the major version
     */
    public int getMajor()
    {
        return _major;
    }

    /**
     * @return the minor version number
     */
    public int getMinor()
    {
        return _minor;
    }

    /**
     * @return the revision number
     */
    public int getRevision()
    {
        return _revision;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof Version)
        {
            Version otherVersion = (Version) other;
            if (otherVersion == this)
            {
                return true;
            }

            return _major == otherVersion._major &&
                    _minor == otherVersion._minor &&
                    _revision == otherVersion._revision;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // For example, 1.2.3 gives (1*37+2)*37+3 = 1446. It agrees with equals because all three
        // fields are used.
        return ((_major * 37 + _minor) * 37 + _revision);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString()
    {
        return String.format("%d.%d.%d", _major, _minor, _revision);
    }

    /**
     * Compact representation of the version with no trailing zero values.
     * Assumes that version parts are never out of order.
     */
    public String toCompactString()
    {
        String version = String.valueOf(_major);

        // Keeps the minor part when only the revision is set, so 1.0.5 stays "1.0.5".
        if ((_minor != 0) || (_revision != 0))
        {
            version = version + "." + _minor;

            if (_revision != 0)
            {
                version = version + "." + _revision;
            }
        }

        return version;
    }

    /**
     * @return a Version object from a string. On error the partially parsed version
     * is returned. An empty string returns a 0.0.0 version.
     */
    public static Version fromString(String versionStr)
    {
        Version version = new Version();

        // The result is at least one element, so "" gives [""]; parsing that throws and leaves
        // 0.0.0.
        String[] parts = _versionParsePattern.split(versionStr);
        try
        {
            if (parts.length > 0)
            {
                version._major = Integer.parseInt(parts[0]);
                if (parts.length > 1)
                {
                    version._minor = Integer.parseInt(parts[1]);
                    if (parts.length > 2)
                    {
                        version._revision = Integer.parseInt(parts[2]);
                    }
                }
            }
        }
        catch (NumberFormatException e)
        {
        }

        return version;
    }

    @Override
    public int compareTo(Version another)
    {
        if (_major != another._major)
        {
            // Subtraction can overflow for values far apart in sign; the version parts are
            // expected to be non-negative.
            return _major - another._major;
        }

        if (_minor != another._minor)
        {
            return _minor - another._minor;
        }

        return _revision - another._revision;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        // The stream starts with the long and then three ints; readObject must read them in this
        // order.
        oos.writeLong(serialVersionUID);
        oos.writeInt(_major);
        oos.writeInt(_minor);
        oos.writeInt(_revision);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // Skip the stored serial version
        ois.readLong();

        _major = ois.readInt();
        _minor = ois.readInt();
        _revision = ois.readInt();
    }
}
