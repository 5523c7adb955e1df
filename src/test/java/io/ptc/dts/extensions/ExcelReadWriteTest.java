/*
 * Checks the spreadsheet services of ExcelReadWrite against real workbook files in a fresh
 * temporary folder, which is registered before each test as the repository "Docs". Each test
 * builds a workbook with Apache POI and stores it as book.xlsx through save. It then calls one
 * static service with a repository path and checks the returned JSON or the workbook reloaded
 * through read.
 */
package io.ptc.dts.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thingworx.entities.utils.EntityUtilities;
import com.thingworx.things.repository.FileRepositoryThing;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelReadWriteTest
{
	@TempDir
	Path folder;

	@BeforeEach
	void registerRepository()
	{
		// Runs before every test, so "Docs" always points at that test's own temporary folder.
		EntityUtilities.registerThing("Docs", new FileRepositoryThing(folder.toString()));
	}

	@Test
	void createsJsonOfSelectedRows() throws Exception
	{
		XSSFWorkbook workbook = new XSSFWorkbook();
		Sheet parts = workbook.createSheet("Parts");
		// The expected JSON keeps only rows whose selected cell is x or X, and it has no root_id
		// or selected keys.
		row(parts, 0, "Name", "root_id", "Qty", "Due", "Active", "Note", "Spec", "selected", "Total", "Check");
		// The name holds a quote, a backslash and a newline, so the assertion checks that they
		// come back unchanged.
		Row bolt = row(parts, 1, "Bolt \"M8\"\\\n", "R1");
		bolt.createCell(2).setCellValue(3);
		CellStyle dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
		bolt.createCell(3).setCellValue(LocalDateTime.of(2024, 5, 6, 7, 8, 9));
		bolt.getCell(3).setCellStyle(dateStyle);
		bolt.createCell(4).setCellValue(true);
		bolt.createCell(5);
		// This formula yields single-quoted JSON text, and Spec is expected back as the nested
		// object {size: M8}.
		bolt.createCell(6).setCellFormula("\"{'size':'M8'}\"");
		bolt.createCell(7).setCellValue("x");
		// With Qty 3 in C2, the expected Total is 6.
		bolt.createCell(8).setCellFormula("C2*2");
		// This is an #N/A error cell, and Check is expected to be null.
		bolt.createCell(9).setCellErrorValue(FormulaError.NA.getCode());
		// Nut's selected cell is empty, so its row is absent from the result.
		row(parts, 2, "Nut", "R2", "", "", "", "", "", "");
		row(parts, 3, "Washer", "R3").createCell(7).setCellValue("X");
		// This sheet has a selected row, yet it does not appear in the expected output.
		Sheet old = workbook.createSheet("Parts-old");
		row(old, 0, "Name", "selected");
		row(old, 1, "Old", "x");
		Sheet tools = workbook.createSheet("Tools");
		row(tools, 0, "selected", "Tool");
		row(tools, 1, "x", "Hammer");
		// Stores the cached formula results (6 and the Spec text) in the file before it is saved.
		workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
		save(workbook);

		String json = ExcelReadWrite.createJSONFileFromExcel("Docs", "/book.xlsx");

		// The JSON is compared as maps, so key order does not matter, and rowIndex is the
		// zero-based sheet row.
		assertEquals(new JSONObject("{'Parts': ["
				+ "{'rowIndex': 1, 'Name': 'Bolt \"M8\"\\\\\\n', 'Qty': 3, 'Due': '2024-05-06 07:08:09', 'Active': true, 'Note': null, 'Spec': {'size': 'M8'}, 'Total': 6, 'Check': null},"
				+ "{'rowIndex': 3, 'Name': 'Washer', 'Qty': null, 'Due': null, 'Active': null, 'Note': null, 'Spec': null, 'Total': null, 'Check': null}],"
				+ "'Tools': [{'rowIndex': 1, 'Tool': 'Hammer'}]}").toMap(), new JSONObject(json).toMap());
		// A path rooted with a backslash must return the identical string.
		assertEquals(json, ExcelReadWrite.createJSONFileFromExcel("Docs", "\\book.xlsx"));
	}

	@Test
	void insertsImportStatusAndMessage() throws Exception
	{
		XSSFWorkbook workbook = new XSSFWorkbook();
		Sheet parts = workbook.createSheet("Parts");
		row(parts, 0, "Name");
		row(parts, 1, "Bolt");
		row(parts, 2, "Nut");
		save(workbook);

		// Both rows are written in one call, which adds the two status headers after Name.
		assertTrue(ExcelReadWrite.insertValuesInExcelSheet("Docs", "/book.xlsx", "Parts", table(1, "OK", "imported", 2, "Error", "no part")));
		// A second call on the same sheet only overwrites row 2, and the header row stays at three
		// cells.
		assertTrue(ExcelReadWrite.insertValuesInExcelSheet("Docs", "/book.xlsx", "Parts", table(2, "OK", "imported again")));
		// Sheet row 5 does not exist, and the call is expected to throw NullPointerException.
		assertThrows(NullPointerException.class, () -> ExcelReadWrite.insertValuesInExcelSheet("Docs", "/book.xlsx", "Parts", table(5, "OK", "no such row")));

		try (XSSFWorkbook written = read())
		{
			Sheet sheet = written.getSheet("Parts");
			assertEquals("[Name, Import Status, Import Message]", cells(sheet.getRow(0)));
			assertEquals("[Bolt, OK, imported]", cells(sheet.getRow(1)));
			assertEquals("[Nut, OK, imported again]", cells(sheet.getRow(2)));
		}
	}

	@Test
	void insertsValueUnderNamedColumn() throws Exception
	{
		XSSFWorkbook workbook = new XSSFWorkbook();
		Sheet parts = workbook.createSheet("Parts");
		row(parts, 0, "Name", "Qty", "Note");
		// The Qty cell is left absent, so the insert must create it between Bolt and loose.
		row(parts, 1, "Bolt").createCell(2).setCellValue("loose");
		save(workbook);

		assertTrue(ExcelReadWrite.insertValuesInExcelCell("Docs", "/book.xlsx", "Parts", "Qty", 1, "5"));

		try (XSSFWorkbook written = read())
		{
			assertEquals("[Bolt, 5, loose]", cells(written.getSheet("Parts").getRow(1)));
		}
	}

	@Test
	void refusesPathOutsideRepository()
	{
		// Each service must throw IOException for a path that climbs above the repository root.
		assertThrows(IOException.class, () -> ExcelReadWrite.createJSONFileFromExcel("Docs", "/../x.xlsx"));
		assertThrows(IOException.class, () -> ExcelReadWrite.insertValuesInExcelSheet("Docs", "/../x.xlsx", "Parts", table()));
		assertThrows(IOException.class, () -> ExcelReadWrite.insertValuesInExcelCell("Docs", "/../x.xlsx", "Parts", "Qty", 1, "5"));
	}

	private static Row row(Sheet sheet, int index, String... values)
	{
		Row row = sheet.createRow(index);
		for (int i = 0; i < values.length; i++)
		{
			row.createCell(i).setCellValue(values[i]);
		}
		return row;
	}

	private static String cells(Row row)
	{
		StringBuilder text = new StringBuilder();
		// Example: cells Bolt, 5 and loose give "[Bolt, 5, loose]".
		row.forEach(cell -> text.append(text.length() == 0 ? "[" : ", ").append(cell));
		return text.append("]").toString();
	}

	private static InfoTable table(Object... fields)
	{
		InfoTable table = new InfoTable();
		// Reads fields three at a time as rowIndex, status and message, and no arguments give an
		// empty table.
		for (int i = 0; i < fields.length; i += 3)
		{
			ValueCollection row = new ValueCollection();
			row.put("rowIndex", fields[i]);
			row.put("status", fields[i + 1]);
			row.put("message", fields[i + 2]);
			table.add(row);
		}
		return table;
	}

	private void save(XSSFWorkbook workbook) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(folder.resolve("book.xlsx").toFile()))
		{
			workbook.write(out);
		}
	}

	private XSSFWorkbook read() throws IOException
	{
		// Callers close the returned workbook with try-with-resources.
		return new XSSFWorkbook(new FileInputStream(folder.resolve("book.xlsx").toFile()));
	}
}
