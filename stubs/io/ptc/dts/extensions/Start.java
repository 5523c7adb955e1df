// Stand-in for the ThingWorx host, which can't be had here: registers a file repository for a folder,
// creates and initializes the ExcelReadWrite thing, calls the service named on the command line and prints its result.
// Arguments: NAME=FOLDER SERVICE PARAM... (an insertedData row is rowIndex:status:message)
package io.ptc.dts.extensions;

import com.thingworx.entities.utils.EntityUtilities;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.system.ContextType;
import com.thingworx.things.repository.FileRepositoryThing;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.lang.reflect.Method;
import java.util.Arrays;

public class Start
{
	public static void main(String[] args) throws Exception
	{
		String[] repo = args[0].split("=", 2);
		EntityUtilities.registerThing(repo[0], new FileRepositoryThing(repo[1]));
		ExcelReadWrite thing = new ExcelReadWrite();
		thing.initializeThing(new ContextType());
		for (Method service : ExcelReadWrite.class.getMethods())
		{
			ThingworxServiceDefinition definition = service.getAnnotation(ThingworxServiceDefinition.class);
			if (definition != null && definition.name().equals(args[1]))
			{
				Class<?>[] types = service.getParameterTypes();
				Object[] values = new Object[types.length];
				values[0] = repo[0];
				for (int i = 1; i < types.length; i++)
				{
					values[i] = toParameter(types[i], Arrays.copyOfRange(args, i + 1, args.length));
				}
				System.out.println(service.invoke(thing, values));
				return;
			}
		}
		throw new IllegalArgumentException("No service named " + args[1]);
	}

	private static Object toParameter(Class<?> type, String[] args)
	{
		if (type == Integer.class)
		{
			return Integer.valueOf(args[0]);
		}
		if (type == InfoTable.class)
		{
			InfoTable table = new InfoTable();
			for (String arg : args)
			{
				String[] fields = arg.split(":", 3);
				ValueCollection row = new ValueCollection();
				row.put("rowIndex", Integer.valueOf(fields[0]));
				row.put("status", fields[1]);
				row.put("message", fields[2]);
				table.add(row);
			}
			return table;
		}
		return args[0];
	}
}
