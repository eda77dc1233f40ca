/*
 * Builds a PDF expense report for the trip held in TripHome's static fields and hands it to an
 * email chooser. onCreate copies those references, shows a spinner and starts a worker thread that
 * runs exportToFile and generatePdf. The worker then posts 0 on success or 1 on failure to
 * handler, which runs on the main thread and either calls sendEmail or finishes. generatePdf sets
 * the fonts, colors, document and canvas fields that the write methods read, then calls the
 * writers top to bottom. Each writer gets the running distance y from the page top and returns the
 * next free y.
 */
package com.quasania.trip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.Toast;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Font.FontFamily;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Map;


public class EmailActivity extends Activity {
	

	/**
	 * Page layout and PDF output for one export; created in generatePdf with a size that depends
	 * on the people's name widths, and closed at its end.
	 */
	private Document document;
	/**
	 * Trip name with every "/" turned into "-", used both as the PDF file name and in the mail
	 * subject, so generatePdf and sendEmail point at the same file.
	 */
	public String TripName;
	private String currency;
	/**
	 * Currency codes that have entries in the trip; each one gets its own individual, split and
	 * settlement section.
	 */
	private String[] currenciesUsed;
	/**
	 * One address per person in list order; stays null when there are no persons, and is then
	 * passed as the recipients extra unchanged.
	 */
	private String[] emailAddresses;
	private ArrayList<PersonContainer>persons;
	private ArrayList<ExpenseBean>expenses;
	private TripContainer trip;
	private ArrayList<IndividualBin>individualList;
	private ArrayList<SettlementBin>settlements;
	private ArrayList<SplitContainer>splits;
	private ArrayList<CurrencyContainer>currencies;
	private Map<String,BigDecimal>currencyRatesMap;
	private Map<String,String>currencySymbolsMap;
	/**
	 * True when the trip used any currency other than the default, which adds the "Converted to"
	 * sections to every part of the report.
	 */
	private Boolean addConverted;
	private Boolean isPremium;
	/**
	 * Page size in points. The height is fixed at 842 and the width grows with the expense table,
	 * so wide trips give a wide page of the same height.
	 */
	private float pageWidth;
	private float pageHeight;
	/**
	 * Under-content layer of the writer that every text line and table is drawn on; a y measured
	 * from the top is turned into PDF space as pageHeight - y, since PDF space starts at the
	 * bottom left.
	 */
	private PdfContentByte canvas;
	private BaseColor customColor;
	private BaseColor greenColor;
	private BaseColor redColor;
	/**
	 * Width of each person's name at 14 points plus 8, filled in generatePdf while the page width
	 * is worked out.
	 */
	private float[]personWidth;
	private Font headerFont;
	private Font subHeaderFont;
	private Font subHeaderWhiteFont;
	private Font textfFont;
	public static final String Preference_file = "AppPref_TS";
	/**
	 * Non-cancelable spinner that stays up from onCreate until handler gets the worker's result.
	 */
	public ProgressDialog dialog;
	int no_of_rows=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Every list and map below is the same object TripHome holds, so the report reads whatever
		// those fields contain while the worker thread runs.
		super.onCreate(savedInstanceState);
		trip = TripHome.trip;
		// Replacing "/" keeps the name from being read as a subfolder in the file path, so
		// "Rome/Paris" is saved as "Rome-Paris.pdf".
		TripName = trip.getTripName().replace("/", "-");
		currency = trip.getCurrency();
		persons = TripHome.persons;
		expenses = TripHome.expenses;
		individualList = TripHome.indDetailsList;
		settlements = TripHome.settlements;
		currenciesUsed = TripHome.currencies_used;
		splits = TripHome.splits;
		currencies = TripHome.currencyRates;
		currencyRatesMap = TripHome.currencyRatesMap;
		dialog = new ProgressDialog(this);
        dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
        dialog.setMessage("Exporting Data");
        dialog.setCancelable(false);
        dialog.show();
        isPremium = false;
        addConverted = false;
        // Converted sections are added unless exactly one currency was used and it is the trip's
        // own. Example: ["EUR"] on a EUR trip gives false, ["EUR","USD"] gives true; a null array
        // leaves it false.
        if(TripHome.currencies_used!=null){
	        if(TripHome.currencies_used.length==1&&TripHome.currencies_used[0].equals(trip.getCurrency()))
	        	addConverted = false;
	        else
	        	addConverted = true;
        }
        // Collects the recipients before the worker starts, one slot per person even when a person
        // has no email set.
        if(TripHome.persons!=null&&TripHome.persons.size()!=0){
        	emailAddresses = new String[TripHome.persons.size()];
        	for(int i=0;i<TripHome.persons.size();i++)
        		emailAddresses[i] = TripHome.persons.get(i).getEmail();
        }
		
        // The PDF is built off the main thread so the spinner stays live; the result goes back
        // only through handler messages, 0 for a written file and 1 otherwise.
        Runnable r = new Runnable(){

			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				// With no expenses no file is written and message 1 closes the activity without
				// offering mail.
				if(TripHome.expenses!=null&&TripHome.expenses.size()!=0){
					try {
						exportToFile();
						msg.what = 0;
						handler.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				}
				else{
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
        };
        Thread thread = new Thread(r);
        thread.start();
	}
	/**
	 * Built at field initialisation with no explicit looper, so it belongs to the thread creating
	 * the activity, the main thread; dismissing the dialog and starting the chooser therefore
	 * happen there, not on the worker.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// 0 means the PDF exists and mail is offered; 1 means export failed or there was
			// nothing to export, and the activity just closes.
			switch(msg.what){
			case 0:
				if (dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				sendEmail();
				break;
			case 1:
				if (dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				finish();
				break;
			}
			return true;
		}
	});
	/**
	 * Offers the exported PDF as an attachment to every person's address through a chooser, with
	 * the trip name in the subject.
	 */
	public void sendEmail(){
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/html");
        String emailText = "This email has been sent from <a href='https://play.google.com/store/apps/details?id=com.quasania.trip'>Splitomatic</a> app for android";
        // Html.fromHtml followed by toString keeps only the visible text, so the link target is
        // dropped and the body is plain text naming the app.
        emailText = Html.fromHtml(emailText).toString();
        intent.putExtra(Intent.EXTRA_SUBJECT, TripName+" Expense Details");
        intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);        
        intent.putExtra(Intent.EXTRA_TEXT, emailText);
        ArrayList<Uri>uris = new ArrayList<Uri>();
        // Must match the folder and name used in exportToFile, or the attachment points at a file
        // that does not exist.
        File file1 = new File(Environment.getExternalStorageDirectory(), "Splitomatic/"+TripName+".pdf");
        Uri u = Uri.fromFile(file1);
        uris.add(u);
        // ACTION_SEND_MULTIPLE reads EXTRA_STREAM as a list of Uris, so the single file is still
        // wrapped in an ArrayList.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris );
        try {
            // Request code 1 is the one onActivityResult waits for to close this screen.
            startActivityForResult(Intent.createChooser(intent, "Send mail"),1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
            finish();
        }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Closes once the chooser returns, whatever the result code, because the activity has no
	    // screen of its own beyond the spinner.
	    if (requestCode == 1) {
	        finish();
	    }
	}
	/**
	 * Writes the report into a folder on external storage as the trip name plus ".pdf".
	 * FileOutputStream replaces any earlier export of a trip with the same name. A failure is
	 * thrown on as an IOException, so no mail is offered.
	 */
	private void exportToFile() throws IOException{
		try{
			File root = new File(Environment.getExternalStorageDirectory(), "Splitomatic");
			if(!root.exists()){
				// mkdirs also creates any missing parent folders.
				root.mkdirs();
			}
			File reportFile=new File(root,TripName+".pdf");
			generatePdf(reportFile);
		}
		catch(IOException e){
			e.printStackTrace();
			throw e;
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}
	/**
	 * Sets up fonts and colors, sizes the page to the widest table, then writes the header band,
	 * the expense tables, the individual tables per currency, splits, settlements and rates, in
	 * that order. A new page starts between sections when less than a section's margin remains;
	 * the file is complete only after document.close.
	 */
	private void generatePdf(File reportFile) throws FileNotFoundException, DocumentException {
		customColor = new BaseColor(244,16,69);
		// Alpha 50 makes the paid (green) and spent (red) cell fills pale so the amounts stay
		// readable.
		greenColor = new BaseColor(154,255,154,50);
		redColor = new BaseColor(255,154,154,50);
		headerFont = new Font(FontFamily.TIMES_ROMAN, 22,Font.BOLD);
		headerFont.setColor(BaseColor.WHITE);
		subHeaderFont = new Font(FontFamily.TIMES_ROMAN, 14,Font.BOLD);
		subHeaderFont.setColor(customColor);
		subHeaderWhiteFont = new Font(FontFamily.TIMES_ROMAN, 14,Font.BOLD);
		subHeaderWhiteFont.setColor(BaseColor.WHITE);
		textfFont = new Font(FontFamily.TIMES_ROMAN, 12);
		currencySymbolsMap = Util.getSymbols();
		// Reserved width for the non-person columns of the expense table, 445 points in total.
		float fixedWidth = 75+150+100+75+45;
		personWidth = new float[persons.size()];
		float totalwidth = 0;
		// widest person column
		float temp = 0;
		float actualWidth = 0;
		BaseFont bf = textfFont.getCalculatedBaseFont(false);
		for(int i=0;i<persons.size();i++){
			// Names are measured at 14 points, the size of the white header font they are printed
			// in on the expense table. A name 60 points wide gives a column of 68.
			actualWidth = bf.getWidthPoint(persons.get(i).getName(), 14);
			totalwidth += 8 + actualWidth;
			personWidth[i] = 8 + actualWidth;
			if(personWidth[i]>temp){
				temp =  personWidth[i];
			}
		}
		// Expense table width is the fixed part plus every person's column. Three people at 68
		// each give 445 + 204 = 649.
		float expTableWidth = fixedWidth+totalwidth;
		pageWidth = 595;
		pageHeight = 842;
		// width of the individual details table
		temp = (temp+400);
		// The page takes the wider of the two tables plus 50 points, but is never narrower than
		// 595. With the numbers above: max(649, 468) + 50 = 699.
		pageWidth = expTableWidth>temp?expTableWidth:temp;
		pageWidth += 50;
		pageWidth = pageWidth>595?pageWidth:595;
		document = new Document(new Rectangle(pageWidth,pageHeight));
		// Margins are left 10, right 10, top 0, bottom 2; the tables are placed at absolute
		// positions on the canvas.
		document.setMargins(10, 10, 0, 2);
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(reportFile));
		document.open();
		// The under-content layer is drawn beneath any other page content, so the header band and
		// tables share one layer.
		canvas = writer.getDirectContentUnder();
		BigDecimal decimal = BigDecimal.ZERO;
		BigDecimal totalAmt = BigDecimal.ZERO;
		// Total spent sums each expense's amount under the "Converted to" key, so it is in the
		// trip currency even when expenses used others.
		for(ExpenseBean objExp:expenses){
	        BigDecimal decimal1 = BigDecimal.ZERO;
	        BigDecimal amt = new BigDecimal(objExp.getTotalSpent().getString("Converted to "+currency));
	        totalAmt = totalAmt.add(amt);
		}
		// A 50-point band in the report color across the full page width at the top of the first
		// page.
		Rectangle header = new Rectangle(0,pageHeight,pageWidth,pageHeight-50);
		header.setBackgroundColor(customColor);
		// y is the distance of the next line from the page top; the title baseline sits 30 points
		// down inside the band.
		float y = 30;
		canvas.rectangle(header);
		Phrase phrase = new Phrase(TripName,headerFont);
		ColumnText.showTextAligned(canvas, Element.ALIGN_CENTER, phrase, pageWidth/2, pageHeight-y, 0);
		y += 50;
		// Default currency goes on the left and total spent on the right of the same line, 80
		// points from the top.
		phrase = new Phrase("Default Currency:"+currency,subHeaderFont);
		ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, phrase, 20, pageHeight-y, 0);
		phrase = new Phrase("Total Spent:"+currencySymbolsMap.get(currency)+" "+totalAmt.toString(),subHeaderFont);
		ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, phrase, pageWidth-20, pageHeight-y, 0);
		y += 30;
		// Each writer returns where its content ended; adding a gap and checking the space left
		// keeps the next title from starting too close to the page bottom.
		y = writeExpensesAt(y,false,expTableWidth);
		y += 20;
		// Under 120 points left, the next section starts on a new page 20 points from the top.
		if(pageHeight-y<120){
			document.newPage();
			y = 20;
		}
		if(addConverted){
			y = writeExpensesAt(y,true,expTableWidth);
			y += 20;
			if(pageHeight-y<120){
				document.newPage();
				y = 20;
			}
		}
		// One individual table per used currency, each in that currency's own amounts.
		for(int k=0;k<currenciesUsed.length;k++){
			y = writeIndividualAt(y,temp,currenciesUsed[k]);
			y += 30;
			if(pageHeight-y<120){
				document.newPage();
				y = 20;
			}
		}
		if(addConverted){
			// The combined table reads each person's "Converted to" entries; writeIndividualAt
			// takes the symbol from the last three characters of this label.
			y = writeIndividualAt(y,temp,"Converted to "+currency); 
			y += 30;
			if(pageHeight-y<100){
				document.newPage();
				y = 20;
			}
		}
		// Splits always get a section; the converted block inside it depends on addConverted.
		y = writeSplitsAt(y,addConverted);
		y += 30;
		if(pageHeight-y<100){
			document.newPage();
			y = 20;
		}
		// Settlements are written only when there are any, and rates only when a rate map exists.
		if(settlements!=null&&settlements.size()!=0){
			y = writeSettlementAt(y,addConverted);
			y += 30;
			if(pageHeight-y<65){
				document.newPage();
				y = 20;
			}
		}
		if(currencyRatesMap!=null&&currencyRatesMap.size()!=0){
			y = writeCurrencyRatesAt(y);
		}
		// Closing writes the trailer and flushes the file; without it the PDF is incomplete and
		// the mail would attach a broken file.
		document.close();
	}
	/**
	 * Lists the rate of every used currency other than the default, in a two-column table 200
	 * points wide under a title row. A currency without a stored rate shows 1.
	 */
	private float writeCurrencyRatesAt(float y)  {
		Phrase phrase = new Phrase("Conversion Rates",subHeaderFont);
		ColumnText.showTextAligned(canvas,Element.ALIGN_LEFT,phrase, 20,pageHeight-y,0);
		y += 10;
		// Top edge of the table being built, measured from the page top; it moves to 20 whenever a
		// new page starts.
		float startingPoint = y;
		int columns = 2;
		PdfPTable table = new PdfPTable(columns);
		table.setTotalWidth(200);
		int actRow = 0;
		PdfPCell cell = new PdfPCell(new Phrase("Conversion to "+currency,subHeaderWhiteFont));
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBackgroundColor(customColor);
		cell.setColspan(2);
		cell.setPaddingBottom(5);
		table.addCell(cell);
		// The row's height is known only after the cell is added, so y is advanced row by row to
		// track where the table will end.
		y += table.getRowHeight(actRow++);
		for(int j=0;j<currenciesUsed.length;j++){
			if(!currenciesUsed[j].equals(currency)){
				// When less than 35 points remain, the rows built so far are drawn, a new page
				// begins and a fresh table starts with the title row repeated.
				if(pageHeight-y<35){
					// writeSelectedRows from 0 to -1 draws every row with the top-left corner at x
					// 20; it needs the total width set on the table first.
					table.writeSelectedRows(0, -1, 20, pageHeight-startingPoint,canvas);
					document.newPage();
					startingPoint = 20;
					y = startingPoint;
					table = new PdfPTable(columns);
					table.setTotalWidth(200);
					actRow = 0;
					cell = new PdfPCell(new Phrase("Conversion to "+currency,subHeaderWhiteFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setBackgroundColor(customColor);
					cell.setColspan(2);
					cell.setPaddingBottom(5);
					table.addCell(cell);
					y += table.getRowHeight(actRow++);
				}
				cell = new PdfPCell(new Phrase(currenciesUsed[j],textfFont));
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setPaddingBottom(5);
				table.addCell(cell);
				cell = new PdfPCell(new Phrase(TripHome.getConversionRate(currenciesUsed[j], currency).toString(),textfFont));
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setPaddingBottom(5);
				table.addCell(cell);
				y += table.getRowHeight(actRow++);
			}
		}
	    table.writeSelectedRows(0, -1, 20,  pageHeight-startingPoint,canvas);
		return y;
	}
	/**
	 * Writes a four-column, 350-point table: payer, "Paid", payee and amount. For each used
	 * currency a header row is followed by the settlements that have an amount under that code.
	 * With doConvert a "Converted to" block follows with one row per settlement read from that
	 * key. Returns the y below the last row.
	 */
	private float writeSettlementAt(float y, Boolean doConvert) {
		Phrase phrase = new Phrase("Settlement Details",subHeaderFont);
		ColumnText.showTextAligned(canvas,Element.ALIGN_LEFT,phrase, 20,pageHeight-y,0);
		y += 10;
		float startingPoint = y;
		int columns = 4;
		PdfPTable table = new PdfPTable(columns);
		table.setTotalWidth(350);
		int actRow = 0;
		String symbol = "";
		PdfPCell cell = null;
		for(int j=0;j<currenciesUsed.length;j++){
			// A currency header needs 65 points left, more than the 35 a plain row needs.
			if(pageHeight-y<65){
				table.writeSelectedRows(0, -1, 20, pageHeight-startingPoint,canvas);
				document.newPage();
				startingPoint = 20;
				y = startingPoint;
				startingPoint = y;
				table = new PdfPTable(columns);
				table.setTotalWidth(350);
				actRow = 0;
			}
			cell = new PdfPCell(new Phrase(currenciesUsed[j],subHeaderWhiteFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setBackgroundColor(customColor);
			cell.setPaddingBottom(5);
			cell.setColspan(4);
			table.addCell(cell);
			y += table.getRowHeight(actRow++);
			symbol = currencySymbolsMap.get(currenciesUsed[j]);
			for(SettlementBin objSettlement:settlements){
				if(objSettlement.getAmount().containsKey(currenciesUsed[j])){
					// A break inside one currency's rows repeats that currency's header row at the
					// top of the new page.
					if(pageHeight-y<35){
						table.writeSelectedRows(0, -1, 20, pageHeight-startingPoint,canvas);
						document.newPage();
						startingPoint = 20;
						y = startingPoint;
						table = new PdfPTable(columns);
						table.setTotalWidth(350);
						actRow = 0;
						cell = new PdfPCell(new Phrase(currenciesUsed[j],subHeaderWhiteFont));
						cell.setHorizontalAlignment(Element.ALIGN_CENTER);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setBackgroundColor(customColor);
						cell.setColspan(4);
						cell.setPaddingBottom(5);
						table.addCell(cell);
						y += table.getRowHeight(actRow++);
					}
					cell = new PdfPCell(new Phrase(objSettlement.getFromPerson(),textfFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setPaddingBottom(5);
					table.addCell(cell);
					cell = new PdfPCell(new Phrase("Paid",textfFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setPaddingBottom(5);
					table.addCell(cell);
					cell = new PdfPCell(new Phrase(objSettlement.getToPerson(),textfFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setPaddingBottom(5);
					table.addCell(cell);
					BigDecimal temp = new BigDecimal(objSettlement.getAmount().getString(currenciesUsed[j]));
					// Amounts above 1 show two decimals and anything else, zero and negatives
					// included, shows four, rounded half-even. Example: 12.345 becomes 12.34 and
					// 0.123456 becomes 0.1235.
					int scale = (temp.compareTo(BigDecimal.ONE)==1)?2:4;
					temp = temp.setScale(scale,RoundingMode.HALF_EVEN);
					cell = new PdfPCell(new Phrase(symbol+" "+temp.toString(),textfFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setPaddingBottom(5);
					table.addCell(cell);
					y += table.getRowHeight(actRow++);
				}
			}
		}
		// The converted block lists every settlement, not only those whose amount map holds a
		// given currency.
		if(doConvert){
			if(pageHeight-y<65){
				table.writeSelectedRows(0, -1, 20, pageHeight-startingPoint,canvas);
				document.newPage();
				startingPoint = 20;
				y = startingPoint;
				actRow = 0;
				table = new PdfPTable(columns);
				table.setTotalWidth(350);
			}
			cell = new PdfPCell(new Phrase("Converted to "+currency,subHeaderWhiteFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setBackgroundColor(customColor);
			cell.setColspan(4);
			cell.setPaddingBottom(5);
			table.addCell(cell);
			y += table.getRowHeight(actRow++);
			// Every converted amount carries the trip currency's symbol.
			symbol = currencySymbolsMap.get(currency);
			for(SettlementBin objSettlement:settlements){
				if(pageHeight-y<35){
					table.writeSelectedRows(0, -1, 20, pageHeight-startingPoint,canvas);
					document.newPage();
					startingPoint = 20;
					y = startingPoint;
					table = new PdfPTable(columns);
					table.setTotalWidth(350);
					cell = new PdfPCell(new Phrase("Converted to "+currency,subHeaderWhiteFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setBackgroundColor(customColor);
					cell.setColspan(4);
					cell.setPaddingBottom(5);
					table.addCell(cell);
					actRow = 0;
					y += table.getRowHeight(actRow);
				}
				cell = new PdfPCell(new Phrase(objSettlement.getFromPerson(),textfFont));
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setPaddingBottom(5);
				table.addCell(cell);
				cell = new PdfPCell(new Phrase("Paid",textfFont));
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setPaddingBottom(5);
				table.addCell(cell);
				cell = new PdfPCell(new Phrase(objSettlement.getToPerson(),textfFont));
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setPaddingBottom(5);
				table.addCell(cell);
				// Each settlement's amount is read under "Converted to " plus the trip currency.
				BigDecimal temp = new BigDecimal(objSettlement.getAmount().getString("Converted to "+currency));
				int scale = (temp.compareTo(BigDecimal.ONE)==1)?2:4;
				temp = temp.setScale(scale,RoundingMode.HALF_EVEN);
				cell = new PdfPCell(new Phrase(symbol+" "+temp.toString(),textfFont));
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setPaddingBottom(5);
				table.addCell(cell);
				y += table.getRowHeight(actRow++);
			}
		}
	    table.writeSelectedRows(0, -1, 20,  pageHeight-startingPoint,canvas);
		return y;
	}
	/**
	 * Writes a four-column, 350-point table: who owes, "Owes", to whom and amount. For each used
	 * currency a header row is followed by the splits whose currency equals it. With doConvert a
	 * "Converted to" block follows with the splits stored under that label. Returns the y below
	 * the last row.
	 */
	private float writeSplitsAt(float y, Boolean doConvert)  {
		Phrase phrase = new Phrase("Split Details",subHeaderFont);
		ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, phrase, 20, (pageHeight-y), 0);
		y += 10;
		float startingPoint = y;
		int columns = 4;
		PdfPTable table = new PdfPTable(columns);
		table.setTotalWidth(350);
		int actRow = 0;
		String symbol = "";
		PdfPCell cell = null;
		for(int j=0;j<currenciesUsed.length;j++){
			// A currency header is put on a new page when less than 35 points remain.
			if(pageHeight-y<35){
				table.writeSelectedRows(0, -1, 20, pageHeight-startingPoint,canvas);
				document.newPage();
				startingPoint = 20;
				y = startingPoint;
				actRow = 0;
				table = new PdfPTable(columns);
				table.setTotalWidth(350);
			}
			cell = new PdfPCell(new Phrase(currenciesUsed[j],subHeaderWhiteFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setBackgroundColor(customColor);
			cell.setColspan(4);
			cell.setPaddingBottom(5);
			table.addCell(cell);
			y += table.getRowHeight(actRow++);
			for(SplitContainer objSplit:splits) {
				// Splits are matched to a section by exact string equality with the currency code.
				if(objSplit.getCurrency().equals(currenciesUsed[j])) {
					// Symbol comes from the split's own currency, which here equals the section's.
					symbol = currencySymbolsMap.get(objSplit.getCurrency());
					if(pageHeight-y<35){
						table.writeSelectedRows(0, -1, 20, pageHeight-startingPoint,canvas);
						document.newPage();
						startingPoint = 20;
						y = startingPoint;
						table = new PdfPTable(columns);
						table.setTotalWidth(350);
						cell = new PdfPCell(new Phrase(currenciesUsed[j],subHeaderWhiteFont));
						cell.setHorizontalAlignment(Element.ALIGN_CENTER);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setBackgroundColor(customColor);
						cell.setColspan(4);
						cell.setPaddingBottom(5);
						table.addCell(cell);
						actRow = 0;
						y += table.getRowHeight(actRow);
					}
					cell = new PdfPCell(new Phrase(objSplit.getWhoOwes(),textfFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setPaddingBottom(5);
					table.addCell(cell);
					cell = new PdfPCell(new Phrase("Owes",textfFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setPaddingBottom(5);
					table.addCell(cell);
					cell = new PdfPCell(new Phrase(objSplit.getToWhom(),textfFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setPaddingBottom(5);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					table.addCell(cell);
					// The split amount is already a BigDecimal and only gets the display scale:
					// two decimals above 1, four otherwise.
					BigDecimal temp = objSplit.getAmount();
					int scale = (temp.compareTo(BigDecimal.ONE)==1)?2:4;
					temp = temp.setScale(scale,RoundingMode.HALF_EVEN);
					cell = new PdfPCell(new Phrase(symbol+" "+temp.toString(),textfFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setPaddingBottom(5);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					table.addCell(cell);
					y += table.getRowHeight(actRow++);
				}
			}
		}
		if(doConvert){
			symbol = currencySymbolsMap.get(currency);
			if(pageHeight-y<35){
				table.writeSelectedRows(0, -1, 20, pageHeight-startingPoint,canvas);
				document.newPage();
				startingPoint = 20;
				y = startingPoint;
				table = new PdfPTable(columns);
				table.setTotalWidth(350);
				actRow = 0;
			}
			cell = new PdfPCell(new Phrase("Converted to "+currency,subHeaderWhiteFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setBackgroundColor(customColor);
			cell.setColspan(4);
			cell.setPaddingBottom(5);
			table.addCell(cell);
			y += table.getRowHeight(actRow++);
			for(SplitContainer objSplit:splits) {
				// Converted splits carry the label "Converted to " plus the trip currency as their
				// currency, so they are picked out by that string.
				if(objSplit.getCurrency().equals("Converted to "+currency)) {
					// This block breaks pages at 50 points left, not 35.
					if(pageHeight-y<50){
						table.writeSelectedRows(0, -1, 20, pageHeight-startingPoint,canvas);
						document.newPage();
						startingPoint = 20;
						y = startingPoint;
						table = new PdfPTable(columns);
						table.setTotalWidth(350);
						cell = new PdfPCell(new Phrase("Converted to "+currency,subHeaderWhiteFont));
						cell.setHorizontalAlignment(Element.ALIGN_CENTER);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						cell.setBackgroundColor(customColor);
						cell.setColspan(4);
						cell.setPaddingBottom(5);
						table.addCell(cell);
						actRow = 0;
						y += table.getRowHeight(actRow);
					}
					cell = new PdfPCell(new Phrase(objSplit.getWhoOwes(),textfFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setPaddingBottom(5);
					table.addCell(cell);
					cell = new PdfPCell(new Phrase("Owes",textfFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setPaddingBottom(5);
					table.addCell(cell);
					cell = new PdfPCell(new Phrase(objSplit.getToWhom(),textfFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setPaddingBottom(5);
					table.addCell(cell);
					BigDecimal temp = objSplit.getAmount();
					int scale = (temp.compareTo(BigDecimal.ONE)==1)?2:4;
					temp = temp.setScale(scale,RoundingMode.HALF_EVEN);
					cell = new PdfPCell(new Phrase(symbol+" "+temp.toString(),textfFont));
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setPaddingBottom(5);
					table.addCell(cell);
					y += table.getRowHeight(actRow++);
				}
			}
		}
	    table.writeSelectedRows(0, -1, 20,  pageHeight-startingPoint,canvas);
		return y;
	}
	/**
	 * Writes one row per person with paid, spent, received and balance for one currency key. The
	 * parameter currency shadows the field, so every map lookup here uses the given code or
	 * "Converted to" label. width is the widest name plus 400. Returns the y below the last row.
	 */
	private float writeIndividualAt(float y,float width,String currency) throws DocumentException {
		Phrase phrase = new Phrase("Individual Details ("+currency+")",subHeaderFont);
		ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, phrase, 20, (pageHeight-y), 0);
		y += 10;
		float startingPoint = y;
		int columns = 5;
		PdfPTable table = new PdfPTable(columns);
		table.setTotalWidth(width);
		// The header rows come from drawIndividualTableHeaders, and their combined height is added
		// through getTotalHeight.
		int actRow = 1;
		int []width1 = new int[columns];
		width1[0] = 100;
		for(int i=1;i<columns;i++)
			width1[i] = 75;
		// Relative widths 100:75:75:75:75 are scaled to the total width. With a width of 468 the
		// name column gets 117 and each amount column 87.75.
		table.setWidths(width1);
		table = drawIndividualTableHeaders(table,currency);
		y += table.getTotalHeight();
		BigDecimal decimal = BigDecimal.ZERO;
		BigDecimal amtPaid = BigDecimal.ZERO;
		BigDecimal amtSpent = BigDecimal.ZERO;
		BigDecimal amtRec = BigDecimal.ZERO;
		BigDecimal balance = BigDecimal.ZERO;
		// the currency code is the last three characters, also for "Converted to XXX"
		String symbol = currencySymbolsMap.get(currency.substring(currency.length()-3));
		// Amounts are reset for each person so that a key missing from a map counts as zero rather
		// than carrying over the previous person's value.
		for(PersonContainer objPerson:persons){
        	amtPaid = BigDecimal.ZERO;
        	amtSpent = BigDecimal.ZERO;
        	amtRec = BigDecimal.ZERO;
        	balance = BigDecimal.ZERO;
			// When less than 35 points remain, the table so far is drawn and a new one with both
			// header rows starts at y 20.
			if(pageHeight-y<35){
				table.writeSelectedRows(0, -1, 20, pageHeight-startingPoint,canvas);
				document.newPage();
				startingPoint = 20;
				y = startingPoint;
				table = new PdfPTable(columns);
				table.setTotalWidth(width);
				table.setWidths(width1);
				table = drawIndividualTableHeaders(table,currency);
				actRow = 1;
				y += table.getTotalHeight();
			}
			PdfPCell cell = new PdfPCell(new Phrase(objPerson.getName(),textfFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setPaddingBottom(5);
			table.addCell(cell);
			if(objPerson.getAmountPaid().containsKey(currency)){
				amtPaid = new BigDecimal(objPerson.getAmountPaid().getString(currency));
			}
			if(objPerson.getAmountSpent().containsKey(currency)){
				amtSpent = new BigDecimal(objPerson.getAmountSpent().getString(currency));
			}
			if(objPerson.getAmountReceived().containsKey(currency)){
				amtRec = new BigDecimal(objPerson.getAmountReceived().getString(currency));
			}
			// Balance is paid minus received minus spent. Example: paid 100, received 20, spent 50
			// gives 30.
			balance = amtPaid.subtract(amtRec).subtract(amtSpent);
			// Paid and spent are rescaled for display: two decimals above 1, four otherwise.
			int scale = (amtPaid.compareTo(BigDecimal.ONE)==1)?2:4;
		    amtPaid = amtPaid.setScale(scale,RoundingMode.HALF_EVEN);
			cell = new PdfPCell(new Phrase(symbol+" "+amtPaid.toString(),textfFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setPaddingBottom(5);
			table.addCell(cell);
			scale = (amtSpent.compareTo(BigDecimal.ONE)==1)?2:4;
			amtSpent = amtSpent.setScale(scale,RoundingMode.HALF_EVEN);
			cell = new PdfPCell(new Phrase(symbol+" "+amtSpent.toString(),textfFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setPaddingBottom(5);
			table.addCell(cell);
			// Received is printed with the scale it had when parsed from its string.
			cell = new PdfPCell(new Phrase(symbol+" "+amtRec.toString(),textfFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.addCell(cell);
			// The balance compares its absolute value, so -5.5 is shown as -5.50 rather than with
			// four decimals.
			scale = (balance.abs().compareTo(BigDecimal.ONE)==1)?2:4;
			balance = balance.setScale(scale,RoundingMode.HALF_EVEN);
			cell = new PdfPCell(new Phrase(symbol+" "+balance.toString(),textfFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setPaddingBottom(5);
			table.addCell(cell);
			y += table.getRowHeight(actRow++);
		}
	    table.writeSelectedRows(0, -1, 20, pageHeight-startingPoint,canvas);
		return y;
	}
	/**
	 * Adds two header rows: "Individual" spans both rows in the first column, the currency label
	 * spans the four amount columns of row one, and Paid, Spent, Received and Balance fill row two
	 * beside it. Returns the same table.
	 */
	private PdfPTable drawIndividualTableHeaders(PdfPTable table, String currency) {
		PdfPCell cell = new PdfPCell(new Phrase("Individual",subHeaderWhiteFont));
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBackgroundColor(customColor);
		cell.setRowspan(2);
		cell.setPaddingBottom(5);
		table.addCell(cell);
		cell = new PdfPCell(new Phrase(currency,subHeaderWhiteFont));		
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setColspan(4);
		cell.setBackgroundColor(customColor);
		cell.setPaddingBottom(5);
		table.addCell(cell);
		cell = new PdfPCell(new Phrase("Paid",subHeaderWhiteFont));
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBackgroundColor(customColor);
		cell.setPaddingBottom(5);
		table.addCell(cell);
		cell = new PdfPCell(new Phrase("Spent",subHeaderWhiteFont));
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBackgroundColor(customColor);
		cell.setPaddingBottom(5);
		table.addCell(cell);
		cell = new PdfPCell(new Phrase("Received",subHeaderWhiteFont));
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBackgroundColor(customColor);
		cell.setPaddingBottom(5);
		table.addCell(cell);
		cell = new PdfPCell(new Phrase("Balance",subHeaderWhiteFont));
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBackgroundColor(customColor);
		cell.setPaddingBottom(5);
		table.addCell(cell);
		return table;
	}
	/**
	 * Writes the expense table, with columns for date, description, currency (left out when
	 * doConvert), amount, a Paid/Spent label column and one column per person. Each expense takes
	 * two rows: paid amounts on green in the first, spent amounts on red in the second. The first
	 * four cells span both rows. Returns the y below the table plus 20.
	 */
	private float writeExpensesAt(float y, boolean doConvert, float width) throws DocumentException {
		String headerString = "";
		if(!doConvert)
			headerString = "Expense Details (All Currencies)";
		else
			headerString = "Expense Details (Converted to "+currency+")";
		Phrase phrase = new Phrase(headerString,subHeaderFont);
		ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, phrase, 20, (pageHeight-y), 0);
		y += 10;
		float startingPoint = y;
		int columns = 0;
		// persons + 5 columns: date, description, currency, amount and label; the converted table
		// drops the currency column.
		if(!doConvert)
			columns = persons.size()+5;
		else
			columns = persons.size()+4;
		PdfPTable table = new PdfPTable(columns);
		table.setTotalWidth(width);
		table = drawExpenseTableHeaders(table,doConvert);
		int actRow = 0;
		// The header is a single row, so row 0's height is the header's.
		y += table.getRowHeight(actRow);
		BigDecimal decimal = BigDecimal.ZERO;
		int scale = 0;
		String amt = "";
        BigDecimal amtPaid = BigDecimal.ZERO;
        BigDecimal amtSpent = BigDecimal.ZERO;
		for(ExpenseBean objExp:expenses){
        	amtPaid = BigDecimal.ONE;
        	amtSpent = BigDecimal.ONE;
			// An expense needs two rows, so a page break happens with 65 points left instead of
			// 35.
			if(pageHeight-y<65){
				table.writeSelectedRows(0, -1, 20, pageHeight-startingPoint,canvas);
				document.newPage();
				startingPoint = 20;
				y = startingPoint;
				table = new PdfPTable(columns);
				table.setTotalWidth(width);
				table = drawExpenseTableHeaders(table,doConvert);
				actRow = 0;
				y += table.getRowHeight(actRow);
			}
			PdfPCell cell = new PdfPCell(new Phrase(objExp.getDate(),textfFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setPaddingBottom(5);
			cell.setRowspan(2);
			table.addCell(cell);
			cell = new PdfPCell(new Phrase(objExp.getPlace(),textfFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setRowspan(2);
			cell.setPaddingBottom(5);
			table.addCell(cell);
			if(!doConvert){
				cell = new PdfPCell(new Phrase(objExp.getCurrency(),textfFont));
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setRowspan(2);
				cell.setPaddingBottom(5);
				table.addCell(cell);
			}
			// The amount cell prints the stored string as it is, under the expense's own currency
			// code or under the "Converted to" key.
			if(!doConvert)
				cell = new PdfPCell(new Phrase(objExp.getTotalSpent().getString(objExp.getCurrency()),textfFont));
			else
				cell = new PdfPCell(new Phrase(objExp.getTotalSpent().getString("Converted to "+currency),textfFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setRowspan(2);
			cell.setPaddingBottom(5);
			table.addCell(cell);
			cell = new PdfPCell(new Phrase("Paid",textfFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setPaddingBottom(5);
			table.addCell(cell);
			for(PersonContainer objPerson:persons) {
				// Amounts are looked up by person name; a person with no entry or a zero amount
				// gets an empty cell with no fill.
				if(objExp.getAmountPaid().containsKey(objPerson.getName())) {
					amt = objExp.getAmountPaid().getString(objPerson.getName());
					BigDecimal convAmt = new BigDecimal(amt);
					String symbol = currencySymbolsMap.get(objExp.getCurrency());
					if(doConvert&&!objExp.getCurrency().equals(currency)){
						// A currency without a stored rate converts at 1, as on the trip's home.
						BigDecimal rate = TripHome.getConversionRate(objExp.getCurrency(), currency);
						// The product is kept whole until the display scale is applied. 12345 at
						// 1.1 gives 13579.5, shown as 13579.50.
						convAmt = convAmt.multiply(rate);
						amt = convAmt.toString();
						symbol = currencySymbolsMap.get(currency);
					}
					// A converted amount keeps the full product until it is scaled here: two
					// decimals above 1, four otherwise.
					if(convAmt.compareTo(BigDecimal.ZERO)!=0){
						scale = convAmt.compareTo(BigDecimal.ONE)==1?2:4;
						amt = (convAmt.setScale(scale,RoundingMode.HALF_EVEN)).toString();
						cell = new PdfPCell(new Phrase(symbol+" "+amt,textfFont));
						cell.setBackgroundColor(greenColor);
					}
					else
						cell = new PdfPCell(new Phrase("",textfFont));
				}
				else{
					cell = new PdfPCell(new Phrase("",textfFont));
				}
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setPaddingBottom(5);
				table.addCell(cell);
			}
			y += table.getRowHeight(actRow);
			cell = new PdfPCell(new Phrase("Spent",textfFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setPaddingBottom(5);
			table.addCell(cell);
			for(PersonContainer objPerson:persons) {
				// Spent amounts follow the same lookup, conversion and scale rules as the paid
				// row, only with the red fill.
				if(objExp.getAmountSpent().containsKey(objPerson.getName())) {
					amt = objExp.getAmountSpent().getString(objPerson.getName());
					String symbol = currencySymbolsMap.get(objExp.getCurrency());
					BigDecimal convAmt = new BigDecimal(amt);
					if(doConvert&&!objExp.getCurrency().equals(currency)){
						BigDecimal rate = TripHome.getConversionRate(objExp.getCurrency(), currency);
						convAmt = convAmt.multiply(rate);
						symbol = currencySymbolsMap.get(currency);
					}
					if(convAmt.compareTo(BigDecimal.ZERO)!=0){
						scale = convAmt.compareTo(BigDecimal.ONE)==1?2:4;
						amt = (convAmt.setScale(scale,RoundingMode.HALF_EVEN)).toString();
						cell = new PdfPCell(new Phrase(symbol+" "+amt,textfFont));
						cell.setBackgroundColor(redColor);
					}
					else
						cell = new PdfPCell(new Phrase("",textfFont));
				}
				else{
					cell = new PdfPCell(new Phrase("",textfFont));
				}
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setPaddingBottom(5);
				table.addCell(cell);
			}
			// completeRow fills any cells still missing in the current row so it is laid out
			// before its height is read.
			table.completeRow();
			y += table.getRowHeight(actRow++);
		}
	    table.writeSelectedRows(0, -1, 20,  pageHeight-startingPoint,canvas);
		// The extra 20 comes on top of the gap generatePdf adds after this call.
		return y+20;
	}
	/**
	 * Adds the single header row: Date, Description, optional Currency, Amount, a blank cell above
	 * the Paid/Spent label column, then one white name per person in list order. The person column
	 * order must match the order writeExpensesAt fills amounts in, which holds because both walk
	 * persons in the same order. Returns the same table.
	 */
	private PdfPTable drawExpenseTableHeaders(PdfPTable table, boolean doConvert){
		PdfPCell cell = new PdfPCell(new Phrase("Date",subHeaderWhiteFont));
		cell.setBackgroundColor(customColor);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setPaddingBottom(5);
		table.addCell(cell);
		cell = new PdfPCell(new Phrase("Description",subHeaderWhiteFont));
		cell.setBackgroundColor(customColor);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setPaddingBottom(5);
		table.addCell(cell);
		if(!doConvert){
			cell = new PdfPCell(new Phrase("Currency",subHeaderWhiteFont));
			cell.setBackgroundColor(customColor);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setPaddingBottom(5);
			table.addCell(cell);
		}
		cell = new PdfPCell(new Phrase("Amount",subHeaderWhiteFont));
		cell.setBackgroundColor(customColor);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setPaddingBottom(5);
		table.addCell(cell);
		// A blank colored cell keeps the header in step with the label column below it.
		cell = new PdfPCell();
		cell.setBackgroundColor(customColor);
		cell.setPaddingBottom(5);
		table.addCell(cell);
		for(PersonContainer objPerson:persons) {
			cell = new PdfPCell(new Phrase(objPerson.getName(),subHeaderWhiteFont));
			cell.setBackgroundColor(customColor);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setPaddingBottom(5);
			table.addCell(cell);
		}
		// completeRow closes the header row so its height can be read right after this returns.
		table.completeRow();
		return table;
	}
}
