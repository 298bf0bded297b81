/*
 * Reads optional developer settings from the root of external storage: debugFileExists only tests
 * for a marker file, while readDebugConfig loads a separate JSON file and returns null when it is
 * absent or its text is not a JSON object.
 */
package unnamed;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DebugConfig
{

    static boolean debugFileExists()
    {
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ralnevan.debug";
        return (new File(filename)).exists();
    }

    public static JSONObject readDebugConfig()
    {
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ralnevan.debug.internal.json";
        if(!(new File(filename)).exists())
        {
            return null;
        }
        StringBuffer content = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filename));
            // Lines are joined without separators; an IOException stops reading silently and
            // whatever was gathered is still parsed.
            for(; reader.ready(); content.append(reader.readLine()));
        }
        catch(FileNotFoundException e)
        {
        }
        catch(IOException e)
        {
        }
        finally
        {
            if(reader != null)
                try
                {
                    reader.close();
                }
                catch(IOException e)
                {
                }
        }
        try
        {
            // Empty or cut-off text fails to parse here and null is returned.
            return new JSONObject(content.toString());
        }
        catch(JSONException e)
        {
        }
        return null;
    }
}
