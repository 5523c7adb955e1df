/*
 * Turns sheets of an .xlsx workbook held in a ThingWorx file repository into JSON text, and writes
 * values back into such workbooks, as static services of a Thing. Each service finds the
 * repository Thing by name, joins its root path with the caller's relative path, and checks that
 * the canonical result stays under the root before Apache POI opens it. Reading relies on a header
 * row whose "selected" column marks rows with "x". Only marked rows are emitted, and only on
 * sheets whose names lack "-"; counting helpers rescan the workbook so that commas land only
 * between items. The two write services load the whole workbook, change cells in memory, then
 * overwrite the same file.
 */
package io.ptc.dts.extensions;

import ch.qos.logback.classic.Logger;

import com.thingworx.entities.utils.EntityUtilities;
import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.annotations.ThingworxBaseTemplateDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinitions;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.relationships.RelationshipTypes;
import com.thingworx.system.ContextType;
import com.thingworx.things.Thing;
import com.thingworx.things.repository.FileRepositoryThing;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * ThingWorx Thing with GenericThing as its base template and one persistent string property,
 * excelPath; the services below take their path as a parameter and never read this property.
 */
@ThingworxBaseTemplateDefinition
(
	name = "GenericThing"
)

@ThingworxPropertyDefinitions
	(
	properties =
		{
		@ThingworxPropertyDefinition
		(
			name = "excelPath",
			description = "\"",
			category = "",
			baseType = "STRING",
			isLocalOnly = false,
			aspects =
				{
				"isPersistent:true",
				"dataChangeType:VALUE"
				}
		),
		}
	)

public class ExcelReadWrite extends Thing
{
	
	// JSON is assembled by concatenating these templates; SHEETNAME, TUPLENAME and TUPLEVALUE are
	// placeholders swapped in with String.replace, and each line ends in CRLF.
	private static String	StartJsonFile						= "{\r\n";
	private static String	EndJsonFile							= " } \r\n";
	
	private static String	StartJson							= "\"SHEETNAME\":[\r\n";
	private static String	JsonTupleStart						= "\t{\r\n";

	// The string template quotes the value and the number template leaves it bare, so the number
	// template also serves for true, false, null and formula fragments. Both end in a comma plus
	// CRLF, which the caller strips from a row's last field.
	private static String	StringJsonTupleName					= "\t \"TUPLENAME\": \"TUPLEVALUE\",\r\n";
	private static String	NumberJsonTupleName					= "\t \"TUPLENAME\": TUPLEVALUE,\r\n";

	private static String	JsonTupleEnd						= "\t}";
	// Closes one sheet's array; for the last emitted sheet the comma is turned into a space, so "]
	// , " becomes "]   ".
	private static String	EndJson								= "] , \r\n";
	// Tested with contains, so a '-' anywhere in a sheet name excludes the sheet, not only at the
	// start.
	private static String	SheetIgnorePrefix					= "-";
	// A header whose lower-case text contains this hides its column; the string-formula branch
	// also strips it from values.
	private static String	ColumnIgnorePrefix					= "root_";
	// Header of the marker column, matched case-insensitively; a data row needs SelectionRow in
	// that column, in any case, to be emitted.
	private static String	SelectionColumn						= "selected";
	private static String	SelectionRow						= "x";

	
	private static Logger	_logger								= LogUtilities.getInstance().getApplicationLogger(ExcelReadWrite.class);
	
	
	// Only delegates to the base Thing; all services and fields here are static, so there is no
	// per-instance state to set up.
	@Override
	public void initializeThing(ContextType contextType) throws Exception
	{
	
		
		
		super.initializeThing(contextType);
	}
	
	
	@ThingworxServiceDefinition
		(
			name = "createJSONFileFromExcel",
			description = "create JSON  from  excel file passed in argument",
			category = "",
			isAllowOverride = false,
			aspects =
				{ "isAsync:false" }
		)
		
	
	@ThingworxServiceResult
		( 
			name = "Result", 
			description = "", 
			baseType = "JSON" 
		)
	

	
	public static String createJSONFileFromExcel(
			
			 @ThingworxServiceParameter( name = "repo", description = "", baseType = "STRING" ) String repo,
			 @ThingworxServiceParameter( name = "excelPath", description = "", baseType = "STRING") String excelPath
			 ) throws Exception
	
	{
		
		_logger.info("Entering Service: createJSONFileFromExcel: " + excelPath);
		XSSFWorkbook excelWorkBook = null;
		
		// variables used to generate JSON data
		StringBuilder resultedJsonData = new StringBuilder();
		
		try
		{
			// The cast assumes the named entity is a FileRepositoryThing; its root path is the
			// base for the relative path.
			FileRepositoryThing fileRepository = ((FileRepositoryThing) EntityUtilities.findEntity(repo, RelationshipTypes.ThingworxRelationshipTypes.Thing));
			
			String filePath = fileRepository.getRootPath();
			
			// normalize path separators
			excelPath = excelPath.replace("\\", System.getProperty("file.separator"));
			excelPath = excelPath.replace("/", System.getProperty("file.separator"));
			// Plain concatenation adds no separator, so excelPath should begin with one: root
			// /data/repo with \sub\a.xlsx gives /data/repo/sub/a.xlsx.
			filePath = filePath + excelPath;

			// Runs before the stream opens, so a path leaving the root is refused without being
			// read.
			checkInsideRepository(fileRepository.getRootPath(), filePath);

			FileInputStream fInputStream = new FileInputStream(new java.io.File(filePath.trim()));
			// XSSFWorkbook parses the whole file into memory; the finally block below closes it.
			excelWorkBook = new XSSFWorkbook(fInputStream);

			int totalSheetNumber = excelWorkBook.getNumberOfSheets();


			
			// start JSON File 
			resultedJsonData.append(StartJsonFile);
				

			// Counts sheets emitted so far; equality with GetSheettoProcess marks the last sheet,
			// whose closing bracket takes no comma.
			int SheetProcessed = 0 ;
			
			for (int i = 0; i < totalSheetNumber; i++) {  // each tab is being process

				Sheet sheet = excelWorkBook.getSheetAt(i);
				String sheetName = sheet.getSheetName();
				
				StringBuilder sheetJsonString = new StringBuilder();
				
					// Applies the same '-' and isRowSelected tests as GetSheettoProcess so the two
					// agree on which sheets count; isRowSelected also guarantees a "selected"
					// column exists, which the row loop needs.
					if (sheetName != null && sheetName.length() > 0 && !sheetName.contains(SheetIgnorePrefix)  && isRowSelected(sheet)) 
					{
						
						_logger.info("Processing Sheet:- " + sheetName + " Have " + getRowtoProcess(sheet) +  "  Rows  to process");
						
						// The first physical row is treated as the header, and data starts on the
						// row right after it.
						int firstRowNum = sheet.getFirstRowNum();
						int lastRowNum = sheet.getLastRowNum();
						SheetProcessed ++ ; 
						

						// start tab JSON  Object
						sheetJsonString.append(StartJson.replace("SHEETNAME", sheetName));

						if (lastRowNum > 0) 
						{
							// Counts emitted rows; equality with getRowtoProcess marks the last
							// one, whose closing brace gets no comma.
							int rowToProcess = 0 ;
                             // for each row

							for (int j = firstRowNum + 1; j <= lastRowNum; j++) 
							{
								Row headerRow = sheet.getRow(firstRowNum);
								
								// Resolved again for every row; it is never negative here because
								// isRowSelected passed.
								int  SelectColumn = GetSelectedColumn(sheet.getRow(firstRowNum));
								
								Row row = sheet.getRow(j);
								int columnToProcess = 0 ;
								
								
								// A row is kept only when its marker cell reads x or X; the marker
								// is read with getStringCellValue, so it is expected to be a text
								// cell.
								if (row != null && row.getLastCellNum() > 0 && row.getCell(SelectColumn) != null && (row.getCell(SelectColumn).getStringCellValue()).equalsIgnoreCase(SelectionRow) ) {
									
									rowToProcess ++ ;
									// start row JSON  Tuple
									sheetJsonString.append(JsonTupleStart);

									//Add row Index
									String rowIndexJSONTuple = NumberJsonTupleName;
									rowIndexJSONTuple = rowIndexJSONTuple.replace("TUPLENAME", "rowIndex");
									// rowIndex is the 0-based POI row index j, the same value
									// insertValuesInExcelSheet takes back as rowIndex to locate
									// the row.
									rowIndexJSONTuple = rowIndexJSONTuple.replace("TUPLEVALUE", String.valueOf(j));
									sheetJsonString.append(rowIndexJSONTuple);  
									
									// Columns follow the header row's span, not the data row's, so
									// each header field appears in every emitted row.
									for (int k = headerRow.getFirstCellNum(); k < headerRow.getLastCellNum(); k++) 
									{
										
											 if (k == SelectColumn ||  (headerRow.getCell(k) != null &&  headerRow.getCell(k).getStringCellValue().toLowerCase().contains(ColumnIgnorePrefix))) {
													    continue;
													}
										 
										    // Counted after the skip test, the same way
										    // GetColumntoProcess counts, so the two totals line up
										    // for the last-field check.
										    columnToProcess ++ ;
											String JSONTuple ; 
										 
											if (row.getCell(k) != null) {
													
													// check the type of the column
													CellType type = row.getCell(k).getCellType();
													// GetJsonString picks the template and value format
													// from the cell type; the header cell supplies the
													// field name.
													JSONTuple = GetJsonString(type, headerRow.getCell(k) , row.getCell(k));
											}
											else { // Blank cell
											  // Add name and null
												JSONTuple = NumberJsonTupleName;
												// A data cell that does not exist becomes a null
												// field under its header name.
												JSONTuple = JSONTuple.replace("TUPLENAME",escapeJsonText(headerRow.getCell(k).getStringCellValue())); 
												JSONTuple = JSONTuple.replace("TUPLEVALUE","null");  
											}
											// drop the trailing comma for the last cell of the row
											if (columnToProcess ==  GetColumntoProcess(headerRow))
											{
												// Cuts at the last comma, dropping it and the CRLF:
												// "\t \"a\": 5,\r\n" becomes "\t \"a\": 5", and the
												// closing brace follows on the same line.
												sheetJsonString.append(JSONTuple.substring(0, JSONTuple.lastIndexOf(",")));}
											else {
												sheetJsonString.append(JSONTuple);}
											}		
									
									// end row JSON object
									if (rowToProcess ==  getRowtoProcess(sheet)  )
									{sheetJsonString.append(JsonTupleEnd + "\r\n");}
									else 
									{sheetJsonString.append(JsonTupleEnd + ","+ "\r\n");}
								
								}
							}

							// end  JSON Object; append comma if there is more sheet to treat otherwise append blank
							if ((SheetProcessed ==  GetSheettoProcess(excelWorkBook)))
							{sheetJsonString.append(EndJson.replace(",", " "));}
							else {sheetJsonString.append(EndJson);}

							// Append tab content to final JSON data
							resultedJsonData.append(sheetJsonString.toString());
							
							
						} else {
							
							_logger.warn("No  Row In Sheet:" + sheetName);
						}
				  }
			 }
			// Closes the root object opened by StartJsonFile; with no emitted sheets the result is
			// just the two braces.
			resultedJsonData.append(EndJsonFile);
    
		} finally {
			// A failure before parsing leaves the workbook null, so only a workbook that was
			// opened gets closed.
			if (excelWorkBook != null) {
				excelWorkBook.close();
			}
		}
		
		_logger.info("Exiting Service: createJSONFileFromExcel");

		// Returned as text; the service declares its result type as JSON.
		return resultedJsonData.toString();
	
	}	
	
	// Scans the header row for an exact, case-sensitive match and returns the first matching
	// column index, or -1. Every cell in the span is read as text.
	public static int findInsertedColumnIndex (Row firstRow, String columnName) {
	
	Cell currentCell = null;
	
	for (int i = firstRow.getFirstCellNum(); i < firstRow.getLastCellNum(); i++) {

	currentCell = firstRow.getCell(i);
	if (currentCell.getStringCellValue().equals(columnName)){
	return i;
	}
	}
	return -1;
	}
	
	// Writes a status and a message into rows of one sheet, one pair per InfoTable row, adding
	// "Import Status" and "Import Message" header columns when missing, then overwrites the
	// workbook file. Each InfoTable row needs the fields rowIndex, status and message.
	@ThingworxServiceDefinition
	(
	name = "insertValuesInExcelSheet",
	description = "inserts a new values into an excel sheet",
	category = "",
	isAllowOverride = false,
	aspects =
	{ "isAsync:false" }
	)
	@ThingworxServiceResult
	( 
	name = "Result", 
	description = "", 
	baseType = "BOOLEAN" 
	)
	 public static Boolean insertValuesInExcelSheet( @ThingworxServiceParameter( name = "repo", description = "", baseType = "STRING" ) String repo,
			 @ThingworxServiceParameter( name = "excelPath", description = "", baseType = "STRING") String excelPath,
			 @ThingworxServiceParameter( name = "sheetName", description = "", baseType = "STRING") String sheetName,
			 @ThingworxServiceParameter( name = "insertedData", description = "", baseType = "INFOTABLE") InfoTable insertedData) throws IOException, NullPointerException
	 {
		 FileRepositoryThing fileRepository = ((FileRepositoryThing) EntityUtilities.findEntity(repo, RelationshipTypes.ThingworxRelationshipTypes.Thing));
			String filePath = fileRepository.getRootPath();
			excelPath = excelPath.replace("\\", System.getProperty("file.separator"));
			excelPath = excelPath.replace("/", System.getProperty("file.separator"));
			filePath = filePath + excelPath;

     // Same path rule as the JSON service: the resolved file must sit under the repository root
     // before anything is read.
     checkInsideRepository(fileRepository.getRootPath(), filePath);
     FileInputStream fInputStream = new FileInputStream(new java.io.File(filePath.trim()));

                // The whole workbook is in memory before the same path is reopened for output
                // below; the input stream stays open until after the write.
                XSSFWorkbook workbook = new XSSFWorkbook(fInputStream);
                Sheet sheet = workbook.getSheet(sheetName);
                Row currentRow = null;
                Cell newStatusCell = null;
                Cell newMessageCell = null;
                Cell statusCurrentCell = null;
                Cell messageCurrentCell = null;
                Cell uidCurrentCell = null;
                
                // One style object is created per call and shared by every message cell written
                // below.
                CellStyle messageColumnStyle = workbook.createCellStyle();
                
                // Find the first row and look for inserted columns
                Row firstRow = sheet.getRow(sheet.getFirstRowNum());
                // Existing columns are reused, so running the service again on the same file
                // overwrites earlier results instead of adding new columns.
                int messageColumnIndex = findInsertedColumnIndex(firstRow, "Import Message");
                int statusColumnIndex = findInsertedColumnIndex(firstRow, "Import Status");
                int uidColumnIndex = 0;
                
                // Set wrapping and vertical alignment for the message column
                messageColumnStyle.setWrapText(true);
                messageColumnStyle.setVerticalAlignment(VerticalAlignment.TOP);

     if(statusColumnIndex == -1)
     {
      // getLastCellNum is one past the last cell, so the column is appended: with header cells 0
      // to 4, status goes to 5 and message, created next, to 6.
      newStatusCell = firstRow.createCell(firstRow.getLastCellNum());
      newStatusCell.setCellValue("Import Status");   
      statusColumnIndex = newStatusCell.getColumnIndex();
     }
     
     if(messageColumnIndex == -1)
     {    
      newMessageCell = firstRow.createCell(firstRow.getLastCellNum());
      newMessageCell.setCellValue("Import Message");
      messageColumnIndex = newMessageCell.getColumnIndex();
     }
     
     for(int i = 0; i < insertedData.getLength(); i++)
     {
      ValueCollection currentData = insertedData.getRow(i);
                    // Casting Object to int unboxes, so rowIndex must hold an Integer, or a
                    // ClassCastException follows; it is a 0-based sheet row, such as the rowIndex
                    // emitted by createJSONFileFromExcel.
                    currentRow = sheet.getRow((int) currentData.getPrimitive("rowIndex").getValue());
                    
                    // createCell runs before getCell so the cell is sure to exist; getCell then
                    // returns the cell just created at that column.
                    currentRow.createCell(statusColumnIndex);
                    statusCurrentCell = currentRow.getCell(statusColumnIndex);
                    
                    currentRow.createCell(messageColumnIndex);
                    messageCurrentCell = currentRow.getCell(messageColumnIndex);
                    
                    if(uidColumnIndex == -1)
                    {                      
                     uidCurrentCell = currentRow.getCell(uidColumnIndex);
                        uidCurrentCell.setCellValue("TO BE ADDED");
                    }
                     
                    // Both values are written as text, whatever the InfoTable field types are.
                    statusCurrentCell.setCellValue(currentData.getStringValue("status"));
                    
                    messageCurrentCell.setCellValue(currentData.getStringValue("message"));
                                      
                    System.out.println(currentData.getStringValue("message"));
                    
                    // Wrapping plus top alignment keeps long messages readable in the row.
                    messageCurrentCell.setCellStyle(messageColumnStyle);
     }
                //Flush the data to file and write it into excel file.
                // Close the FileInputStream
     			
     			FileOutputStream fileOut = new FileOutputStream(filePath);
     			// Writes every sheet back, overwriting the file read above.
     			workbook.write(fileOut);
                fInputStream.close();
                fileOut.close();
                workbook.close();

	 // Completion yields true; failures surface as exceptions, not as false.
	 return true;
	 }
	
	// Writes one string into the cell at rowNumber under the header named columnName, or after the
	// row's last cell when no header matches, then saves the workbook over the same file.
	@ThingworxServiceDefinition
	(
	name = "insertValuesInExcelCell",
	description = "inserts a new values into an excel cell",
	category = "",
	isAllowOverride = false,
	aspects =
	{ "isAsync:false" }
	)
	@ThingworxServiceResult
	( 
	name = "Result", 
	description = "", 
	baseType = "BOOLEAN" 
	)
	 public static Boolean insertValuesInExcelCell( @ThingworxServiceParameter( name = "repo", description = "", baseType = "STRING" ) String repo,
			 @ThingworxServiceParameter( name = "excelPath", description = "", baseType = "STRING") String excelPath,
			 @ThingworxServiceParameter( name = "sheetName", description = "", baseType = "STRING") String sheetName,
			 @ThingworxServiceParameter( name = "columnName", description = "", baseType = "STRING") String columnName,
			 @ThingworxServiceParameter( name = "rowNumber", description = "", baseType = "INTEGER") Integer rowNumber,
			 @ThingworxServiceParameter( name = "insertedData", description = "", baseType = "STRING") String insertedData) throws IOException, NullPointerException
	 {
		 FileRepositoryThing fileRepository = ((FileRepositoryThing) EntityUtilities.findEntity(repo, RelationshipTypes.ThingworxRelationshipTypes.Thing));
			String filePath = fileRepository.getRootPath();
			excelPath = excelPath.replace("\\", System.getProperty("file.separator"));
			excelPath = excelPath.replace("/", System.getProperty("file.separator"));
			filePath = filePath + excelPath;

    //FileInputStream
    checkInsideRepository(fileRepository.getRootPath(), filePath);
    FileInputStream fInputStream = new FileInputStream(new java.io.File(filePath.trim()));

    //Initialize Workbook
           XSSFWorkbook workbook = new XSSFWorkbook(fInputStream);
           
           //Get the sheet
           Sheet sheet = workbook.getSheet(sheetName);
           
           //Define the row and cell 
           Row row = sheet.getRow(rowNumber);
           // Find the first row and look for the requested cell
           Row firstRow = sheet.getRow(sheet.getFirstRowNum());
           // The header lookup is exact and case-sensitive, so "Qty" will not match a header
           // "qty".
           int insertColumnNr = findInsertedColumnIndex(firstRow, columnName);
           Cell cell = null;
           // An existing cell is reused only when the header exists; getCell returns null for a
           // column with no cell yet.
           if (insertColumnNr != -1) {
        	   cell = row.getCell(insertColumnNr);
           }
           
           if (cell == null) {
            // Fallback position is the header column if found, else row.getLastCellNum(), one past
            // the row's last cell; a row with cells 0 to 3 gets the value in column 4, which has
            // no header.
            cell = row.createCell(insertColumnNr != -1 ? insertColumnNr : row.getLastCellNum());
           }
           // false is returned, and nothing is saved, only when the cell reports no sheet.
           if(cell.getSheet() != null) {
           
           // The type is set to STRING first so the cell ends up a plain text cell whatever it
           // held before.
           cell.setCellType(CellType.STRING);
           cell.setCellValue(insertedData);
           
           // try-with-resources closes the output stream even if the write throws; the workbook is
           // closed after it.
           try (FileOutputStream fileOut = new FileOutputStream(filePath)) {
            workbook.write(fileOut);
           }
           //Flush the data to file and write it into excel file.
           // Close the FileInputStream
  
           workbook.close();
    
    return true;
           }
           
           else 
           {
            return false;
           }

	 }
	
	
	// Rejects a path whose canonical form is not under the canonical repository root; a null or
	// blank root falls back to the working directory ".". Canonical forms resolve "..", so
	// /data/repo/../x.xlsx becomes /data/x.xlsx and is refused. Path.startsWith compares whole
	// name elements, so /data/repo2/x is not inside /data/repo.
	private static void checkInsideRepository(String rootPath, String filePath) throws IOException
	{
		String root = (rootPath == null || rootPath.trim().isEmpty()) ? "." : rootPath.trim();
		java.io.File base = new java.io.File(root).getCanonicalFile();
		java.io.File target = new java.io.File(filePath.trim()).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Path is outside of the repository: " + filePath);
		}
	}
	
	// True when the sheet has a "selected" header column and at least one later row whose cell
	// there reads x in any case; false for a sheet with only a header row or no marker column. The
	// loop keeps scanning after a match.
	private static boolean isRowSelected(Sheet sheet) 
	{
		int firstRowNum = sheet.getFirstRowNum();
		int lastRowNum = sheet.getLastRowNum();
		int SelectColumn = GetSelectedColumn(sheet.getRow(firstRowNum));
		boolean ProcessRow = false ;
			
		if (lastRowNum > 0 && SelectColumn >= 0) 
		{
			for (int j = firstRowNum + 1; j <= lastRowNum; j++) 
				{
					if (sheet.getRow(j) != null && sheet.getRow(j).getCell(SelectColumn) != null && (sheet.getRow(j).getCell(SelectColumn).getStringCellValue()).equalsIgnoreCase(SelectionRow) ) 
						{
							ProcessRow = true ;
						}
				}
		} 
		return  ProcessRow ;
	}
	
	// Counts rows with the same test as isRowSelected and the main loop, giving the total the main
	// loop needs to spot its last emitted row; marks on rows 2 and 5 yield 2, and the row 5 tuple
	// then closes without a comma. It rescans the sheet on every call.
	private static int  getRowtoProcess(Sheet sheet) 
	{
		int firstRowNum = sheet.getFirstRowNum();
		int lastRowNum = sheet.getLastRowNum();
		int SelectColumn = GetSelectedColumn(sheet.getRow(firstRowNum));
		int Rowtoprocess =0 ;
		
			
		if (lastRowNum > 0 && SelectColumn >= 0) 
		{
			for (int j = firstRowNum + 1; j <= lastRowNum; j++) 
				{
					if (sheet.getRow(j) != null && (sheet.getRow(j).getCell(SelectColumn) != null && (sheet.getRow(j).getCell(SelectColumn).getStringCellValue()).equalsIgnoreCase(SelectionRow)) ) 
						{
							Rowtoprocess ++ ;
						}
				}
		} 
		return  Rowtoprocess ;
	}
	// Returns the index of the header cell reading "selected" in any case, or -1 when there is
	// none or the row is null; with several matches the last wins, because the loop never stops
	// early.
	private static int GetSelectedColumn(Row HeaderRow) 
	{
		int index = -1 ;
		
		if (HeaderRow != null) 
		{
			for (int k = HeaderRow.getFirstCellNum(); k < HeaderRow.getLastCellNum(); k++) 
			{
				if (HeaderRow.getCell(k) != null && HeaderRow.getCell(k).getStringCellValue().equalsIgnoreCase(SelectionColumn)) 
				{
					index = k ;		
				}	
			}
			
		}
	
		return index ;
	}

	// Counts the header columns the JSON loop emits: empty header slots plus cells that are
	// neither the marker nor contain root_. Headers name, selected, root_id, qty give 2.
	private static int GetColumntoProcess(Row HeaderRow) 
	{
		int index = 0 ;
		
		if (HeaderRow != null) 
		{
			for (int k = HeaderRow.getFirstCellNum(); k < HeaderRow.getLastCellNum(); k++) 
			{
				if (  HeaderRow.getCell(k) == null || (!(HeaderRow.getCell(k).getStringCellValue().equalsIgnoreCase(SelectionColumn)) && !(HeaderRow.getCell(k).getStringCellValue().toLowerCase().contains(ColumnIgnorePrefix))) ) 
				{
					
					index ++ ;		
				}	
			}
			
		}
	
		return index ;
	}
	
	// Counts the sheets that will be emitted, using the '-' test and isRowSelected as the main
	// loop does, so the last emitted sheet can be found; it rescans every sheet on each call.
	private static int GetSheettoProcess(XSSFWorkbook excelWorkBook) 
	{

		int totalSheetNumber = excelWorkBook.getNumberOfSheets();
		int index = 0 ;
		for (int i = 0; i < totalSheetNumber; i++) {  // each tab is being process

			Sheet sheet = excelWorkBook.getSheetAt(i);
			String sheetName = sheet.getSheetName();
		
		
				if (!sheetName.contains(SheetIgnorePrefix) && isRowSelected(sheet)) 
				{
					index ++;
			  	}
		}
	
		return index ;
	}

	// Builds one field line for a cell from its type: booleans and numbers bare, text quoted and
	// escaped, date-formatted numbers as quoted yyyy-MM-dd HH:mm:ss, and blank, error or other
	// types as null. The header cell supplies the escaped field name.
	private static String GetJsonString(CellType type, Cell Name, Cell Value) 
	{
		
		String  JSONTuple  = null ;
		
			if (Value == null || type == CellType.BLANK )
			{	
				JSONTuple = NumberJsonTupleName;
				JSONTuple = JSONTuple.replace("TUPLENAME",escapeJsonText(Name.getStringCellValue())); 
				JSONTuple = JSONTuple.replace("TUPLEVALUE", "null");   
			}
				
			else {
				
				
			 
			if (type == CellType.BOOLEAN )
			{	
				JSONTuple = NumberJsonTupleName;
				JSONTuple = JSONTuple.replace("TUPLENAME",escapeJsonText(Name.getStringCellValue())); 
				
				if (Value.getBooleanCellValue() )
				{JSONTuple = JSONTuple.replace("TUPLEVALUE", "true");  }
				else {
					JSONTuple = JSONTuple.replace("TUPLEVALUE", "false");}
				}
			 
			else if (type == CellType.STRING) 
			{
				 JSONTuple = StringJsonTupleName;
				 JSONTuple = JSONTuple.replace("TUPLENAME",escapeJsonText(Name.getStringCellValue())); 
				 JSONTuple = JSONTuple.replace("TUPLEVALUE",escapeJsonText(Value.getStringCellValue()));   
			}
			else if (type == CellType.NUMERIC && DateUtil.isCellDateFormatted(Value)) 
			{
				 JSONTuple = StringJsonTupleName;
				 JSONTuple = JSONTuple.replace("TUPLENAME",escapeJsonText(Name.getStringCellValue())); 
				 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				 // Date text holds only digits, spaces, dashes and colons, so it needs no
				 // escaping; SimpleDateFormat uses the server's default time zone.
				 JSONTuple = JSONTuple.replace("TUPLEVALUE",df.format(Value.getDateCellValue()));
				 
			}

			else if (type == CellType.NUMERIC )
			{	JSONTuple = NumberJsonTupleName;
				JSONTuple = JSONTuple.replace("TUPLENAME",escapeJsonText(Name.getStringCellValue())); 
				// NumberToTextConverter prints the value as Excel's general format shows it, so
				// 3.0 becomes 3.
				JSONTuple = JSONTuple.replace("TUPLEVALUE",NumberToTextConverter.toText(Value.getNumericCellValue()));   
			
			}
			
			
			else if (type == CellType.FORMULA && Value.getCachedFormulaResultType() != CellType.STRING)
			{	 JSONTuple = GetJsonString(Value.getCachedFormulaResultType(), Name, Value);}
			else if (type == CellType.FORMULA)
			{	 JSONTuple = NumberJsonTupleName;
		   		 JSONTuple = JSONTuple.replace("TUPLENAME",escapeJsonText(Name.getStringCellValue())); 
		   		 if (Value.getStringCellValue().isEmpty() ) 
		   		 {JSONTuple = JSONTuple.replace("TUPLEVALUE","null");}
			     else {
			     // A text result goes in unquoted, as a JSON fragment, after single quotes become
			     // double quotes and root_ is removed: a cached ['a','b'] yields ["a","b"], and
			     // empty text gives null.
			     JSONTuple = JSONTuple.replace("TUPLEVALUE",Value.getStringCellValue().replace("'","\"").replace(ColumnIgnorePrefix,""));}
			}
		 
			else {
				JSONTuple = NumberJsonTupleName.replace("TUPLENAME",escapeJsonText(Name.getStringCellValue())).replace("TUPLEVALUE","null");
			  }
			}
		return JSONTuple ;
	}
	
	private static String escapeJsonText(String text)
	{
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) 
		{
			if (c == '"' || c == '\\') {escaped.append('\\').append(c);}
			else if (c < ' ') {escaped.append(String.format("\\u%04x", (int) c));}
			else {escaped.append(c);}
		}
		return escaped.toString();
	}
	

}
