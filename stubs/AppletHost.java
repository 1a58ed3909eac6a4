/*
 * Stand-in for the browser page that hosts the TumarCSP applet: it creates the applet, calls
 * init(), then reads calls from standard input, one a line, a public method's name and its
 * arguments separated by tabs. It calls the public method with that name and that many parameters,
 * each argument converted to the parameter's type (String, int/Integer, boolean/Boolean; an empty
 * field is ""), prints the result, and after a null or false result prints getLastError(). At the
 * end of input it calls destroy().
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;

import kz.prilano.TumarCSP;

public class AppletHost
{
    public static void main(String[] args) throws Exception
    {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        TumarCSP applet = new TumarCSP();
        applet.init();
        String line;
        while ((line = in.readLine()) != null)
        {
            String[] fields = line.split("\t", -1);
            Method method = find(fields[0], fields.length - 1);
            Class<?>[] types = method.getParameterTypes();
            Object[] arguments = new Object[types.length];
            for (int i = 0; i < types.length; i++)
            {
                arguments[i] = convert(types[i], fields[i + 1]);
            }
            Object result = method.invoke(applet, arguments);
            out.println(result);
            if (result == null || Boolean.FALSE.equals(result))
            {
                out.println(applet.getLastError());
            }
        }
        applet.destroy();
    }

    private static Method find(String name, int count) throws NoSuchMethodException
    {
        for (Method method : TumarCSP.class.getMethods())
        {
            if (method.getName().equals(name) && method.getParameterCount() == count)
            {
                return method;
            }
        }
        throw new NoSuchMethodException(name + " with " + count + " parameters");
    }

    private static Object convert(Class<?> type, String field)
    {
        if (type == int.class || type == Integer.class)
        {
            return Integer.valueOf(field);
        }
        if (type == boolean.class || type == Boolean.class)
        {
            return Boolean.valueOf(field);
        }
        return field;
    }
}
