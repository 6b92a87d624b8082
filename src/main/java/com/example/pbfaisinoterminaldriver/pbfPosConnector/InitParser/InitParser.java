/*
 * Keeps the posconnector.ini file in the public Documents/pbf directory usable and turns it into a
 * list of PosConnectorItem blocks, each built from a bracketed header plus description, request
 * and response lines. The constructor opens a FileInputStream on that file, first restoring it
 * from the app's raw resource when a Context is given and the file is missing. Parse reads that
 * one shared stream to its end, so reopenStream must run before each further Parse; the results
 * are kept in errResult and posConnectorItems, and isConfigurationValid judges them.
 * ParseWithRecovery and recoverIfIncompleteConfiguration fall back to enhancedRecovery, which
 * saves a CORRUPTED copy, tries working backups newest first and then the raw resource. Every
 * write goes to a .tmp file that then replaces the main file.
 */
package com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser;

import android.content.Context;
import android.os.Environment;

import com.example.pbfaisinoterminaldriver.R;
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.SAPacket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;

// Класс с функционалом работы с файлом posconnector.ini
//	- проверка наличия файла
//	- копирование
//	- парсер содержимого файла
//
public class InitParser {
	private static final String TAG = "InitParser";

	/**
	 * repairPosConnectorIniFile keeps at most one section with this header. It is not one of the
	 * template headers, so it is never required.
	 */
	private static final String TID_DISCOVERY_SECTION_TAG = "[TestTidDiscovery]";
	/**
	 * All fifteen headers must be present. getMissingTemplateSectionHeaders compares them as whole
	 * trimmed lines of the file, and hasCompleteTemplateOperations compares them with the brackets
	 * stripped against parsed tags, so "[Void Sale]" is matched as the tag "Void Sale".
	 */
	private static final Set<String> TEMPLATE_SECTION_HEADERS = new HashSet<>(Arrays.asList(
			"[Sale]", "[Void Sale]", "[Return]", "[Void Return]",
			"[Auth New]", "[Auth Complete]", "[Credit Vaucher]",
			"[CashAdvance]", "[Replenishment]", "[Balance Inquiry]",
			"[Settlement]", "[Test]", "[Load Keys]", "[New]", "[Report]"));

	/**
	 * Each of these tags is also a template tag, so hasCompleteTemplateOperations already implies
	 * this check. The separate set is used to log which of these core operations are missing.
	 */
	private static final Set<String> MINIMUM_OPERATION_TAGS = new HashSet<>(Arrays.asList(
			"Sale", "Return", "Settlement", "Test"));

	/**
	 * This is resolved once per instance, and dirPBF, the main file, the .tmp file and all backups
	 * are built from it.
	 */
	private final File maindir = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DOCUMENTS);	// путь к основной директории
	//  "/storage/.../Documents"
	private final File dirPBF = new File(maindir + File.separator + "pbf");	// путь к директории с INI файлом
	// "/storage/.../Documents/pbf"
	private final String prefixFileName = "posconnector";	// название файла
	private final String extensionFileName = "ini";	// расширение файла
	/**
	 * Stays empty unless logWarningConfig runs, which happens only after a restore from resources;
	 * wasRecovered reads it. Nothing in this class resets it.
	 */
	public String error = "";
	/**
	 * Opened by init and reopenStream and read by Parse through a Scanner. A Parse leaves it at
	 * end of file, so a second Parse without reopenStream finds no lines and reports OK with an
	 * empty list.
	 */
	private InputStream stream = null; // поток для работы с файлом
	private Context context;
	/**
	 * Null until a Parse finishes, and set back to null by any parse error. getPosConnectorItems
	 * hands out this same list, so edits made by callers are what saveInitFile writes.
	 */
	private List<PosConnectorItem> posConnectorItems = null;
	/**
	 * NOTHING until Parse or initFileExists assigns it. isConfigurationValid accepts only OK, so
	 * calling initFileExists after a successful Parse makes the configuration count as invalid
	 * until the next Parse.
	 */
	private EnumErrResults errResult = EnumErrResults.NOTHING;
	public File getDirPBF() {
		return dirPBF;
	}
	// конструкторы
	public InitParser() {
		// Without a Context a missing file cannot be restored, so the stream stays null and Parse
		// reports ERR_PARSE_LINE.
		init(null);
	}
	public InitParser(Context context) {
		init(context);
	}
	// константные значения для работы с корректностью файла
	public static enum EnumErrResults {
		/**
		 * FILE_EXISTS is set only by initFileExists; the ERR_PARSE_* values are set only by Parse,
		 * each naming the kind of line at which parsing stopped.
		 */
		NOTHING,
		OK,
		FILE_EXISTS,
		ERR_PARSE_HEADER,
		ERR_PARSE_DESCRIPTION,
		ERR_PARSE_REQUEST,
		ERR_PARSE_RESPONSE,
		ERR_PARSE_LINE;
	}
	// Список тэгов для операций
	public static enum EnumOperationTag {
		SALE ("Sale"),
		RETURN ("Return"),
		VOID_RETURN ("Void Return"),
		VOID_SALE ("Void Sale"),
		SETTLEMENT ("Settlement operation"),
		TEST_CONNECTION ("Test connection"),
		NULL ("Null");
		private final String tag;
		 private EnumOperationTag(String tag) {
		 	this.tag = tag;
		 }
		 public String getDescription() {
		 	return tag;
		 }
	}
	// инициализация
	private void init(Context context) {
		// The order matters: the directory is created first so that a restore has somewhere to
		// write, and the stream is opened last so that it reads the restored file. On either early
		// return the stream stays null.
		this.context = context;
		// Создаем директорию если её нет
		if(!dirPBF.exists()) {
			dirPBF.mkdirs();
		}
		File file = new File(dirPBF, prefixFileName + "." + extensionFileName);
		// Если файл конфигурации не существует - пытаемся восстановить
		if (!file.exists()) {
			// restoreFromResources needs the Context to open the raw resource, so without one the
			// file stays missing.
			if (context == null) {
				LoggingUtil.error(TAG, "Context is null, cannot restore config");
				return;
			}
			LoggingUtil.info(TAG, "Config file not found, restoring from resources");
			if (!restoreFromResources()) {
				LoggingUtil.error(TAG, "Failed to restore config from resources");
				return;
			}
			LoggingUtil.info(TAG, "Successfully restored config from resources");
		}
		// Теперь файл точно существует - открываем поток
		try {
			// This instance owns the stream; reopenStream is the only place that closes it.
			stream = new FileInputStream(file);
			LoggingUtil.info(TAG, "Config file opened successfully");
		} catch (FileNotFoundException e) {
			LoggingUtil.error(TAG, "Config file not found after recovery: " + e.getMessage());
			stream = null;
		}
	}
	// получение результата разбора файла
	public EnumErrResults getErrResult() {
		return errResult;
	}
	// получение reader
	private Scanner getReader() {
		// Parse checks the stream for null before it calls here, so along that path this exception
		// is not reached. The Scanner is not closed, which leaves the underlying stream to
		// reopenStream.
		if (stream == null) {
			LoggingUtil.error(TAG, "Stream is null in getReader()");
			throw new IllegalStateException("Configuration stream is not available");
		}
		return new Scanner(stream);
	}
	// разбиение строки на пару ключ-значение по указанному разделителю
	private String[] getPairSplittingBySymbol(String text, String symbol) {
		if(text == null)
			return null;
		// split takes a regex, but ":" and "=" match literally. Exactly two parts are required, so
		// "description=a=b" (three parts) is rejected. Trailing empty parts are dropped, so "1M:"
		// gives ["1M"] and is rejected too, which means a request default can never be empty.
		String[] s = text.split(symbol);
		if(s.length != 2)
			return null;
		s[0] = s[0].trim();
		s[1] = s[1].trim();
		return s;
	}
	// разбиение строки разделителем запятая с удалением пробелов
	private String[] getSplittingBySymbolComma(String text) {
		if(text == null)
			return null;
		// Trailing empty parts are dropped, so "1M,2O," gives two items. An inner gap such as
		// "1M,,2O" keeps an empty item, which the item parsers then reject. An empty text gives
		// one empty item, so the result is never zero-length.
		String[] s = text.split(",");
		for(int i = 0;i < s.length;++i)
			s[i] = s[i].trim();
		return s;
	}
	// изменение значение по умолчанию для поля, указанного в аргументах
	public void setRequestItemDefaultValue(String tag, SAPacket.EnumSAFields fieldId, String value) {
		// Updates only the first item with a matching tag, but every request field in it with that
		// fieldId. The change stays in memory until saveInitFile(). A blank value is ignored, since
		// the file cannot hold an empty default (see getRequestItem).
		if(posConnectorItems == null || (value != null && value.trim().isEmpty()))
			return;
		PosConnectorItem posConnectorItem = null;
		for(PosConnectorItem it : posConnectorItems) {
			// The tag is compared without brackets, for example "Sale" and not "[Sale]".
			if(it.getTag().equals(tag)) {
				posConnectorItem = it;
				break;
			}
		}
		if(posConnectorItem != null) {
			for(RequestItem it : posConnectorItem.getRequestItems()) {
				if(it.getFieldId() == fieldId)
					it.setDefaultValue(value);
			}
		}
	}
	/**
	 * The file is rebuilt from the in-memory items only, in list order, with four lines per item.
	 * On success writeLinesAtomically reopens the stream, so the next Parse reads the saved
	 * content.
	 */
	public void saveInitFile() {
		if (posConnectorItems == null) {
			return;
		}
		List<String> lines = buildInitFileLines(posConnectorItems);
		if (lines.isEmpty()) {
			LoggingUtil.warn(TAG, "Nothing to save in posconnector.ini");
			return;
		}
		if (!writeLinesAtomically(lines)) {
			LoggingUtil.error(TAG, "Failed to save posconnector.ini atomically");
		}
	}

	/**
	 * An item is left out, with a warning, when it is null or when its request or response has no
	 * usable field, so a save can leave fewer sections than were parsed. Each kept item becomes
	 * "[tag]", "description=...", "request=..." and "response=...", the layout Parse reads back.
	 */
	private List<String> buildInitFileLines(List<PosConnectorItem> items) {
		List<String> lines = new ArrayList<>();
		for (PosConnectorItem item : items) {
			if (item == null) {
				LoggingUtil.warn(TAG, "Skipping null posconnector item while saving init file");
				continue;
			}
			List<RequestItem> requestItems = item.getRequestItems();
			if (requestItems == null || requestItems.isEmpty()) {
				LoggingUtil.warn(TAG, "Skipping item with empty request: " + item.getTag());
				continue;
			}
			List<ResponseItem> responseItems = item.getResponseItems();
			if (responseItems == null || responseItems.isEmpty()) {
				LoggingUtil.warn(TAG, "Skipping item with empty response: " + item.getTag());
				continue;
			}

			StringBuilder stringBuilderRequest = new StringBuilder();
			for (RequestItem requestItem : requestItems) {
				if (requestItem == null || requestItem.getFieldId() == null) {
					continue;
				}
				// Each request field is written as id, flag and default. For example, field id 4,
				// optional, default "643" becomes "4O:643", which getRequestItem splits back the
				// same way.
				stringBuilderRequest.append(requestItem.getFieldId().getId());
				stringBuilderRequest.append(requestItem.isOptional() ? "O" : "M");
				stringBuilderRequest.append(":").append(requestItem.getDefaultValue());
				stringBuilderRequest.append(",");
			}
			if (stringBuilderRequest.length() == 0) {
				LoggingUtil.warn(TAG, "Skipping item with invalid request fields: " + item.getTag());
				continue;
			}
			// This removes the trailing comma. The length check above guarantees there is one.
			stringBuilderRequest.deleteCharAt(stringBuilderRequest.length() - 1);

			StringBuilder stringBuilderResponse = new StringBuilder();
			for (ResponseItem responseItem : responseItems) {
				if (responseItem == null || responseItem.getFieldId() == null) {
					continue;
				}
				// Response fields carry no default: field 5, mandatory, becomes "5M".
				stringBuilderResponse.append(responseItem.getFieldId().getId());
				stringBuilderResponse.append(responseItem.isOptional() ? "O" : "M");
				stringBuilderResponse.append(",");
			}
			if (stringBuilderResponse.length() == 0) {
				LoggingUtil.warn(TAG, "Skipping item with invalid response fields: " + item.getTag());
				continue;
			}
			stringBuilderResponse.deleteCharAt(stringBuilderResponse.length() - 1);

			// The brackets are added back here because getHeader strips them when the file is
			// read.
			lines.add("[" + item.getTag() + "]");
			lines.add("description=" + item.getDescription());
			lines.add("request=" + stringBuilderRequest);
			lines.add("response=" + stringBuilderResponse);
		}
		return lines;
	}

	private File getConfigFile() {
		return new File(dirPBF, prefixFileName + "." + extensionFileName);
	}

	/**
	 * restoreFromSpecificBackup, restoreFromResources and writeLinesAtomically all use this same
	 * .tmp path.
	 */
	private File getConfigTempFile() {
		return new File(dirPBF, prefixFileName + "." + extensionFileName + ".tmp");
	}

	/** Пишет строки во временный файл и атомарно заменяет основной. */
	private boolean writeLinesAtomically(List<String> lines) {
		// Lines are written in UTF-8, one per println, to the .tmp file first, so a failed write
		// leaves the main file as it was.
		File target = getConfigFile();
		File temp = getConfigTempFile();
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(temp), StandardCharsets.UTF_8))) {
			for (String line : lines) {
				writer.println(line);
			}
			writer.flush();
			// PrintWriter keeps write errors (a full disk) to itself; checkError reports them.
			if (writer.checkError()) {
				// Throwing here sends a silent PrintWriter failure into the catch below, so the
				// partial temp file is deleted and false is returned.
				throw new IOException("write error");
			}
		} catch (IOException e) {
			LoggingUtil.error(TAG, "Failed to write temp " + prefixFileName + "."
					+ extensionFileName + ": " + e.getMessage());
			//noinspection ResultOfMethodCallIgnored
			temp.delete();
			return false;
		}
		if (!replaceFileAtomically(temp, target)) {
			return false;
		}
		// Closes the stream on the old file and opens one on the file just written.
		reopenStream();
		return true;
	}

	/**
	 * The existing target is deleted first and the temp file is then renamed into its place. If
	 * the delete fails, the temp file is removed and the target is kept.
	 */
	private boolean replaceFileAtomically(File temp, File target) {
		if (target.exists() && !target.delete()) {
			LoggingUtil.error(TAG, "Failed to replace " + prefixFileName + "." + extensionFileName
					+ ": cannot delete existing file");
			//noinspection ResultOfMethodCallIgnored
			temp.delete();
			return false;
		}
		if (temp.renameTo(target)) {
			return true;
		}
		LoggingUtil.warn(TAG, "renameTo failed, falling back to copy for " + prefixFileName + "."
				+ extensionFileName);
		// If the copy also fails, copyFile deletes the partial target and the temp file is deleted
		// below, so the call returns false with no main file left.
		boolean copied = copyFile(temp, target);
		//noinspection ResultOfMethodCallIgnored
		temp.delete();
		return copied;
	}
	
	// операция проверки файла
	public boolean initFileExists() {
		// Besides answering, this sets errResult to FILE_EXISTS when the file is present, which
		// replaces any earlier Parse result.
		File file = new File(dirPBF, prefixFileName + "." + extensionFileName);
		if(file.exists()) {
			errResult = EnumErrResults.FILE_EXISTS;
			return true;
		}
		return false;
	}
	// копирование файла
	public void copyInitFile(InputStream in) {
		// The copy happens only when no main file exists. It writes straight to the final path,
		// with no temp file. The caller's stream is closed in the finally block only when the copy
		// is attempted; on the early returns it stays open.
		if(initFileExists())
			return;

		// Создаем директорию если её нет
		boolean dirCreated = true;
		if (!dirPBF.exists()) {
			dirCreated = dirPBF.mkdirs();
		}

		if (dirCreated) {
			// Копируем ini-файл
			File file = new File(dirPBF, prefixFileName + "." + extensionFileName);
			FileOutputStream out = null;

			try {
				out = new FileOutputStream(file);

				// transfer bytes from the inputStream to the outputStream
				byte[] buff = new byte[1024];
				int len;
				// read returns -1 at the end of the stream, which ends the loop.
				while((len = in.read(buff)) > 0){
					out.write(buff, 0, len);
				}

				LoggingUtil.info(TAG, "Config file copied successfully");

			} catch (IOException e) {
				LoggingUtil.error(TAG, "Error copying config file: " + e.getMessage());
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					LoggingUtil.error(TAG, "Error closing streams: " + e.getMessage());
				}
			}
		} else {
			LoggingUtil.error(TAG, "Failed to create directory: " + dirPBF.getAbsolutePath());
		}
	}
	// получение структуры запроса-ответа
	private RequestItem getRequestItem(String text) {
		// Reads "<id><M|O>:<default>". For "4O:643" the left part "4O" is parsed by
		// getResponseItem (field 4, optional) and "643" becomes the default. A default that itself
		// contains ':' gives three parts and is rejected. The name and value are copied from a
		// fresh response item, where both are still null.
		String[] stPair = getPairSplittingBySymbol(text, ":");
		if(stPair == null)
			return null;
		ResponseItem r = getResponseItem(stPair[0]);
		if(r == null)
			return null;
		return new RequestItem(r.getFieldId(), r.getName(), r.getValue(), r.isOptional(), stPair[1]);
	}
	// получение структуры ответа
	private ResponseItem getResponseItem(String text) {
		if(text == null || text.isEmpty())
			return null;
		// The last character is the flag and everything before it must be an integer. "12M" gives
		// id 12, mandatory; "12m" and "12" are rejected by the flag check, and "M" alone leaves an
		// empty number, which parseInt rejects.
		String flag = text.substring(text.length() - 1);
		boolean optional;
		if(flag.equals("M"))
			optional = false;
		else if(flag.equals("O"))
			optional = true;
		else
			return null;
		int intFieldId;
		try {
			intFieldId =Integer.parseInt(text.substring(0, text.length() - 1));
		} catch (Exception ignored) {
			return null;
		}
		SAPacket.EnumSAFields fieldId = null;
		// The id is matched against each EnumSAFields constant by getId; an id with no matching
		// constant rejects the whole item.
		for(SAPacket.EnumSAFields e : SAPacket.EnumSAFields.values()) {
			if(e.getId() == intFieldId) {
				fieldId = e;
				break;
			}
		}
		if(fieldId == null)
			return null;
		return new ResponseItem(fieldId, null, null, optional);
	}
	// получение заголовка (разделителя)
	private String getHeader(String text) {
		// NUL characters and surrounding whitespace are removed first, so "\0[Sale] " gives
		// "Sale". "[]" passes the bracket check and yields an empty tag, while a lone "[" fails it
		// because its first and last character are the same.
		if(text == null)
			return null;
		text = text.replace("\0", "").trim();
		if(text.isEmpty())
			return null;
		if(!(text.charAt(0) == '[' && text.charAt(text.length() - 1) == ']'))
			return null;
		return text.substring(1, text.length() - 1);
	}
	// получение описания
	private String getDescription(String text) {
		// The key must equal "description" exactly after trimming. A value containing '=' is
		// rejected because the split then gives more than two parts.
		String[] stPair = getPairSplittingBySymbol(text, "=");
		if(stPair == null || !stPair[0].equals("description"))
			return null;
		return stPair[1];
	}
	// составления списка элементов request. элемент request состоит из пар-var + формата данных
	private List<RequestItem> getRequestItems(String text) {
		// One bad element makes the whole list null. Parse then tries the line as a response,
		// fails on the key, and reports ERR_PARSE_LINE rather than ERR_PARSE_REQUEST.
		String[] stPair = getPairSplittingBySymbol(text, "=");
		if(stPair == null || !stPair[0].equals("request"))
			return null;
		String[] splitByComa = getSplittingBySymbolComma(stPair[1]);
		List<RequestItem> res = null;
		if(splitByComa.length > 0) {
			res = new ArrayList<RequestItem>();
			for(String it : splitByComa) {
				RequestItem rit = getRequestItem(it);
				if(rit == null)
					return null;
				rit.setName();
				rit.toApplyDefaultValue();
				res.add(rit);
			}
		}
		return res;
	}
	// составления списка элементов response. элемент response состоит из пар-var + формата данных (M/O)
	private List<ResponseItem> getResponseItems(String text) {
		// As with requests, one bad element rejects the whole line, which Parse then reports as
		// ERR_PARSE_LINE.
		String[] stPair = getPairSplittingBySymbol(text, "=");
		if(stPair == null || !stPair[0].equals("response"))
			return null;
		String[] splitByComa = getSplittingBySymbolComma(stPair[1]);
		List<ResponseItem> res = null;
		if(splitByComa.length > 0) {
			res = new ArrayList<ResponseItem>();
			for(String it : splitByComa) {
				ResponseItem rit = getResponseItem(it);
				if(rit == null)
					return null;
				rit.setName();
				res.add(rit);
			}
		}
		return res;
	}
	// Парсит данные из файла и сохраняет в posConnectorItems
	// Все данные опросов в файле posconnector.ini имеют следующий вид:
//	[header]
//	description=full_description
//	request=fields[:value] (for BasePacket)
//	response=fields (for BasePacket)
	public void Parse() {
		// Проверяем, что stream не null
		if (stream == null) {
			// With no stream, the parse counts as failed, so recovery paths that check errResult
			// treat it as a broken file.
			LoggingUtil.error(TAG, "Cannot parse - stream is null");
			errResult = EnumErrResults.ERR_PARSE_LINE;
			posConnectorItems = null;
			return;
		}
		Scanner reader = getReader();
		// A block starts at a header and is added once isNoNullData() reports it complete. The
		// description, request and response lines may come in any order. For "[Sale]",
		// "description=Pay", "request=4M:1", "response=5M", the item is added on the response line
		// and the next header may follow.
		posConnectorItems = new ArrayList<PosConnectorItem>();
		PosConnectorItem posConnectorItem = null;
		String line;
		String header;
		String description;
		List<RequestItem> requestItems;
		List<ResponseItem> responseItems;
		while(reader.hasNextLine()) {
			line = reader.nextLine();
			// NULs are removed before the blank check, so a line made only of NULs is skipped.
			// This matches how repairPosConnectorIniFile cleans lines.
			line = line.replace("\0", "");
			if(line.trim().isEmpty()) {
				continue;
			}
			if((header = getHeader(line)) != null) {
				// A header that arrives while the previous block is still incomplete stops the
				// parse with ERR_PARSE_HEADER.
				if(posConnectorItem == null) {
					posConnectorItem = new PosConnectorItem(header, null,
							null, null);
				} else {
					errResult = EnumErrResults.ERR_PARSE_HEADER;
					posConnectorItems = null;
					return;
				}
			} else if((description = getDescription(line)) != null) {
				if(posConnectorItem == null) {
					errResult = EnumErrResults.ERR_PARSE_DESCRIPTION;
					posConnectorItems = null;
					return;
				}
				// A second description in the same block is an error. A description line outside
				// any block is also an error, reported above.
				if(posConnectorItem.getDescription() == null) {
					posConnectorItem.setDescription(description);
					if(posConnectorItem.isNoNullData()) {
						posConnectorItems.add(posConnectorItem);
						posConnectorItem = null;
					}
				} else {
					errResult = EnumErrResults.ERR_PARSE_DESCRIPTION;
					posConnectorItems = null;
					return;
				}
			} else if((requestItems = getRequestItems(line)) != null) {
				if(posConnectorItem == null) {
					errResult = EnumErrResults.ERR_PARSE_REQUEST;
					posConnectorItems = null;
					return;
				}
				if(posConnectorItem.getRequestItems() == null) {
					posConnectorItem.setRequestItems(requestItems);
					if(posConnectorItem.isNoNullData()) {
						posConnectorItems.add(posConnectorItem);
						posConnectorItem = null;
					}
				} else {
					errResult = EnumErrResults.ERR_PARSE_REQUEST;
					posConnectorItems = null;
					return;
				}
			} else if((responseItems = getResponseItems(line)) != null) {
				if(posConnectorItem == null) {
					errResult = EnumErrResults.ERR_PARSE_RESPONSE;
					posConnectorItems = null;
					return;
				}
				if(posConnectorItem.getResponseItems() == null) {
					posConnectorItem.setResponseItems(responseItems);
					if(posConnectorItem.isNoNullData()) {
						posConnectorItems.add(posConnectorItem);
						posConnectorItem = null;
					}
				} else {
					errResult = EnumErrResults.ERR_PARSE_RESPONSE;
					posConnectorItems = null;
					return;
				}
			} else {
				errResult = EnumErrResults.ERR_PARSE_LINE;
				posConnectorItems = null;
				return;
			}
		}
		// This is reached even when the last block was never completed: that block is dropped
		// without an error. It is also reached with an empty list for an empty file;
		// isConfigurationValid rejects that case.
		errResult = EnumErrResults.OK;
	}
	// получение списка параметров описания посылки/чтения по posconnector.ini
	public List<PosConnectorItem> getPosConnectorItems() {
		// Returns the internal list itself, or null after a failed or missing Parse.
		return posConnectorItems;
	}
	/**
	 * Удаляет NUL из posconnector.ini и TestTidDiscovery при дубликатах.
	 */
	public boolean repairPosConnectorIniFile() {
		// Returns true only when the file was rewritten. Lines are read as UTF-8; NULs are removed
		// and blank lines are skipped before any check runs.
		File file = new File(dirPBF, prefixFileName + "." + extensionFileName);
		if (!file.exists()) {
			return false;
		}

		List<String> rawLines = new ArrayList<>();
		boolean hadNullBytes = false;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.indexOf('\0') >= 0) {
					hadNullBytes = true;
				}
				// Blank lines are left out, so the block check below reads past them.
				if (!line.replace("\0", "").trim().isEmpty()) {
					rawLines.add(line.replace("\0", ""));
				}
			}
		} catch (IOException e) {
			LoggingUtil.error(TAG, "Failed to read " + prefixFileName + "." + extensionFileName
					+ " for repair: " + e.getMessage());
			return false;
		}

		// The count is used only in the decision to rewrite and in the log message.
		int tidDiscoveryCount = 0;
		for (String rawLine : rawLines) {
			if (TID_DISCOVERY_SECTION_TAG.equals(rawLine.trim())) {
				tidDiscoveryCount++;
			}
		}

		List<String> repaired = new ArrayList<>();
		boolean keptTidDiscovery = false;
		boolean droppedIncompleteTail = false;
		int i = 0;
		while (i < rawLines.size()) {
			String trimmed = rawLines.get(i).trim();
			if (trimmed.isEmpty()) {
				i++;
				continue;
			}
			if (!TID_DISCOVERY_SECTION_TAG.equals(trimmed)) {
				repaired.add(trimmed);
				i++;
				continue;
			}

			// Each later duplicate section is skipped from its header up to, but not including,
			// the next bracketed line, so the section after it is kept.
			if (keptTidDiscovery) {
				i++;
				while (i < rawLines.size()) {
					String skipLine = rawLines.get(i).trim();
					if (skipLine.startsWith("[") && skipLine.endsWith("]")) {
						break;
					}
					i++;
				}
				continue;
			}

			// A block is kept only if the next three non-blank lines are description, request and
			// response, in that order. Otherwise the break drops that block and every line after
			// it.
			if (i + 3 >= rawLines.size()
					|| !rawLines.get(i + 1).trim().startsWith("description=")
					|| !rawLines.get(i + 2).trim().startsWith("request=")
					|| !rawLines.get(i + 3).trim().startsWith("response=")) {
				droppedIncompleteTail = true;
				LoggingUtil.warn(TAG, "Dropping incomplete TestTidDiscovery block at end of "
						+ prefixFileName + "." + extensionFileName);
				break;
			}

			// The first complete section is kept as its four trimmed lines, and i then moves past
			// all four.
			keptTidDiscovery = true;
			repaired.add(trimmed);
			repaired.add(rawLines.get(i + 1).trim());
			repaired.add(rawLines.get(i + 2).trim());
			repaired.add(rawLines.get(i + 3).trim());
			i += 4;
		}

		// Trimming alone does not trigger a rewrite, because the line counts stay equal. A rewrite
		// needs NULs, a duplicate, a dropped tail, or lines removed. For example, 8 other lines
		// plus two complete four-line sections give 16 lines in and 12 out, so the file is
		// rewritten.
		boolean needsRepair = hadNullBytes
				|| tidDiscoveryCount > 1
				|| droppedIncompleteTail
				|| repaired.size() != countNonEmptyLines(rawLines);
		if (!needsRepair) {
			return false;
		}

		// On success this also reopens the stream on the repaired file.
		if (!writeLinesAtomically(repaired)) {
			LoggingUtil.error(TAG, "Failed to write repaired " + prefixFileName + "."
					+ extensionFileName);
			return false;
		}
		LoggingUtil.info(TAG, "Repaired " + prefixFileName + "." + extensionFileName
				+ ": TestTidDiscovery sections " + tidDiscoveryCount + " -> "
				+ (keptTidDiscovery ? 1 : 0) + ", lines " + rawLines.size() + " -> "
				+ repaired.size());
		return true;
	}
	/**
	 * Восстанавливает posconnector.ini (из бекапов или ресурсов), если файл существует,
	 * но в нём нет обязательных секций шаблонов.
	 *
	 * @return true если файл был восстановлен и конфигурация корректна
	 */
	public boolean recoverIfIncompleteConfiguration() {
		// Returns false when the file is missing or already has every template header. The check
		// is purely textual, on whole trimmed lines, so "[ Sale ]" does not count as "[Sale]".
		File file = getConfigFile();
		if (!file.exists()) {
			return false;
		}
		if (hasCompleteTemplateSections(file)) {
			return false;
		}

		Set<String> missing = getMissingTemplateSectionHeaders(file);
		LoggingUtil.error(TAG, prefixFileName + "." + extensionFileName
				+ " is incomplete, missing template sections: " + missing);
		// Without a Context, enhancedRecovery could not fall back to the raw resource, so this
		// returns before any backup is made.
		if (context == null) {
			LoggingUtil.error(TAG, "Cannot recover incomplete config - context is null");
			return false;
		}
		if (!enhancedRecovery()) {
			return false;
		}
		// enhancedRecovery already parsed the file it restored; this Parse reads the file again
		// from a fresh stream, and its result is the one isConfigurationValid judges below.
		reopenStream();
		Parse();
		// A later Parse on this instance must not read the stream this one has used up.
		reopenStream();
		if (!isConfigurationValid()) {
			LoggingUtil.error(TAG, "Configuration still invalid after incomplete-file recovery");
			return false;
		}
		return true;
	}

	/**
	 * Reads the file from disk, not the parsed list, so it can be used before any Parse.
	 */
	private boolean hasCompleteTemplateSections(File file) {
		return getMissingTemplateSectionHeaders(file).isEmpty();
	}

	private Set<String> getMissingTemplateSectionHeaders(File file) {
		Set<String> found = new HashSet<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.replace("\0", "").trim();
				if (TEMPLATE_SECTION_HEADERS.contains(trimmed)) {
					found.add(trimmed);
				}
			}
		} catch (IOException e) {
			LoggingUtil.error(TAG, "Failed to scan " + prefixFileName + "." + extensionFileName
					+ " for template sections: " + e.getMessage());
			// A file that cannot be read is reported as missing every header, so the caller goes
			// on to recovery.
			return new HashSet<>(TEMPLATE_SECTION_HEADERS);
		}
		Set<String> missing = new HashSet<>(TEMPLATE_SECTION_HEADERS);
		missing.removeAll(found);
		return missing;
	}

	/**
	 * Counts lines that are not blank after trimming.
	 */
	private static int countNonEmptyLines(List<String> lines) {
		int count = 0;
		for (String line : lines) {
			if (!line.trim().isEmpty()) {
				count++;
			}
		}
		return count;
	}
	// Парсинг с обработкой восстановления
	public boolean ParseWithRecovery() {
		// Пытаемся распарсить
		Parse();
		// Reopening right after the first Parse means the null check below reflects whether the
		// file exists now. It also lets the first Parse of a recovered file read from the start.
		reopenStream();
		// Если есть ошибки парсинга или данные стали null, пытаемся восстановить
		if (errResult == EnumErrResults.OK && posConnectorItems != null && !posConnectorItems.isEmpty()) {
			if (isConfigurationValid()) {
				return true;
			}
			logMissingRequiredOperations();
			LoggingUtil.error(TAG, "Parsed config is incomplete, attempting recovery");
		} else {
			LoggingUtil.error(TAG, "Parse failed with error: " + errResult
					+ ", attempting recovery\nposConnectorItems == null = " + (posConnectorItems == null)
					+ "\nposConnectorItems.isEmpty() = " + (posConnectorItems != null && posConnectorItems.isEmpty()));
		}
		
		// Проверяем, что stream не null перед восстановлением
		if (stream == null) {
			LoggingUtil.error(TAG, "CRITICAL: Stream is null, cannot recover");
			return false;
		}
		
		// Пытаемся восстановить файл
		if (!recoverFromParseError()) {
			return false;
		}
		// No reopenStream follows the Parse below, so any later Parse on this instance needs one
		// first.
		reopenStream();
		// Пытаемся распарсить восстановленный файл
		Parse();
		if (isConfigurationValid()) {
			return true;
		}
		logMissingRequiredOperations();
		LoggingUtil.error(TAG, "Configuration still invalid after recovery");
		return false;
	}
	
	// Типы файлов для хранения информации о состоянии конфигурации
	public enum EnumBackupType {
		/**
		 * Backup names are built as posconnector_backup_<yyyyMMdd_HHmmss>.ini for WORKING and
		 * posconnector_CORRUPTED_<yyyyMMdd_HHmmss>.ini for CORRUPTED.
		 */
		WORKING,     // Рабочий бекап
		CORRUPTED	// Битый файл
	}

	/**
	 * listFiles returns null when the directory is missing, and that case yields an empty array.
	 * When onlyValid is set, every candidate is test-parsed, and those that fail are deleted from
	 * disk as well as left out of the result.
	 */
	private File[] getBackupFiles(EnumBackupType backupType, boolean onlyValid) {
		try {
			String prefix = backupType == EnumBackupType.CORRUPTED ? 
				prefixFileName + "_CORRUPTED_" : prefixFileName + "_backup_";
			
			File[] backupFiles = dirPBF.listFiles((dir, name) ->
				name.startsWith(prefix) && name.endsWith("." + extensionFileName));
			
			if (backupFiles == null || backupFiles.length == 0) {
				return new File[0];
			}
			// Сортируем по времени изменения (новые первыми)
			Arrays.sort(backupFiles, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
			if (!onlyValid) {
				return backupFiles; // Возвращаем все файлы без проверки
			}
			// Если нужно проверить валидность (для восстановления)
			List<File> validBackups = new ArrayList<>();
			for (File backup : backupFiles) {
				if (isBackupValid(backup)) {
					validBackups.add(backup);
				} else {
					LoggingUtil.warn(TAG, "Invalid backup found: " + backup.getName());
					backup.delete(); // Удаляем невалидные бекапы
				}
			}
			return validBackups.toArray(new File[0]);	
		} catch (Exception e) {
			LoggingUtil.error(TAG, "Error getting backup files: " + e.getMessage());
			return new File[0];
		}
	}

	// Проверка валидности бекапа
	private boolean isBackupValid(File backupFile) {
		// Without a Context, no parse is attempted, so any existing, non-empty file is accepted as
		// a backup.
		if (this.context == null) {
			LoggingUtil.warn(TAG, "Context is null, using basic backup validation");
			return backupFile.exists() && backupFile.length() > 0; // Базовая проверка если context null
		}
		
		try (InputStream testStream = new FileInputStream(backupFile)){
			// Constructing with a context runs init(), which creates the directory and restores
			// the main config from resources if it is missing. Its stream is then closed and replaced
			// by the backup stream, so only the backup is parsed.
			InitParser testParser = new InitParser(this.context);
			if (testParser.stream != null) {
				testParser.stream.close();
			}
			testParser.stream = testStream;
			testParser.Parse();
			// Valid means the same thing as for the main file: a clean parse with all fifteen
			// template operations.
			return testParser.isConfigurationValid(); // Используем тот же метод валидации
		} catch (Exception e) {
			return false;
		}
	}
	// Основной метод восстановления
	public boolean enhancedRecovery() {
		LoggingUtil.info(TAG, "Starting enhanced recovery procedure");
		
		try {
			// 1. Создаем бекап поврежденного файла для анализа
			File currentFile = new File(dirPBF, prefixFileName + "." + extensionFileName);
			if (currentFile.exists()) {
				// The CORRUPTED copy is made whenever the main file exists, even when the caller
				// only found missing sections. createBackup then trims CORRUPTED copies to the
				// newest five.
				createBackup(EnumBackupType.CORRUPTED);
				LoggingUtil.info(TAG, "Created backup of corrupted file");
			}
			// 2. Ищем рабочие бекапы
			File[] workingBackups = getBackupFiles(EnumBackupType.WORKING, true);
			if (workingBackups.length > 0) {
				LoggingUtil.info(TAG, "Found " + workingBackups.length + " working backups, trying recovery");
				
				for (File backup : workingBackups) {
					LoggingUtil.info(TAG, "Trying backup: " + backup.getName());
					// The backup is copied over the main file through the .tmp file, so a failed
					// copy leaves the current file in place.
					if (restoreFromSpecificBackup(backup)) {
						LoggingUtil.info(TAG, "Successfully restored from backup: " + backup.getName());
						reopenStream(); // Убедимся что поток открыт
						// Проверяем что файл теперь парсится корректно
						Parse();
						if (isConfigurationValid()) {
							LoggingUtil.info(TAG, "Backup validation successful");
							return true;
						} else {
							LoggingUtil.warn(TAG, "Backup validation failed, trying next...");
							// The restored file is deleted so that the next backup, or the
							// resource fallback, replaces it.
							currentFile.delete(); // Удаляем неработающий файл
						}
					}
				}
			} else {
				LoggingUtil.info(TAG, "No working backups found");
			}
			// 3. Если бекапы не помогли - восстанавливаем из ресурсов
			LoggingUtil.info(TAG, "Attempting recovery from resources");
			// The raw resource is the last fallback. Only this path calls logWarningConfig, so
			// wasRecovered reports a resource restore but not a restore from a backup.
			if (restoreFromResources()) {
				reopenStream(); // Убедимся что поток открыт
				// Проверяем что файл теперь парсится корректно
				Parse();
				if (isConfigurationValid()) {
					LoggingUtil.info(TAG, "Successfully restored from resources");
					logWarningConfig();
					return true;
				}
			}
			LoggingUtil.error(TAG, "All recovery attempts failed");
			return false;
		
		} catch (Exception e) {
			LoggingUtil.error(TAG, "Error during enhanced recovery: " + e.getMessage());
			return false;
		}
	}
	
	// Восстановление из конкретного бекапа
	private boolean restoreFromSpecificBackup(File backupFile) {
		// Copying to the temp file first keeps the main file intact when the backup cannot be
		// read.
		try {
			File currentFile = getConfigFile();
			File temp = getConfigTempFile();
			if (!copyFile(backupFile, temp)) {
				//noinspection ResultOfMethodCallIgnored
				temp.delete();
				return false;
			}
			if (!replaceFileAtomically(temp, currentFile)) {
				return false;
			}	
			LoggingUtil.info(TAG, "Successfully restored from backup: " + backupFile.getName());
			return true;		
		} catch (Exception e) {
			LoggingUtil.error(TAG, "Error restoring from specific backup: " + e.getMessage());
			return false;
		}
	}

	private void logWarningConfig() {
		// The message is left in the public error field for callers to display, and it also makes
		// wasRecovered return true.
		error = "ВНИМАНИЕ: Конфигурация была восстановлена из резервной копии. Рекомендуется удалить и заново добавить PBF driver в настройках -> оборудование";
		LoggingUtil.warn(TAG, error);

	}
	public boolean wasRecovered() {
		// Any non-empty error counts as recovered.
		return !Objects.equals(error, "");
	}

	private boolean recoverFromParseError() {
		// Вызываем enhanced recovery
		if (this.context == null) {
			LoggingUtil.error(TAG, "Cannot recover - context is null");
			return false;
		}
		
		try {
			LoggingUtil.info(TAG, "Starting enhanced recovery from parse error");
			return enhancedRecovery();
		} catch (Exception e) {
			LoggingUtil.error(TAG, "Error during recovery: " + e.getMessage());
			return false;
		}
	}

	// Переоткрытие stream
	private void reopenStream() {
		// The old stream, often already read to its end, is closed first. If the file is missing,
		// or closing throws, the stream stays null and the next Parse reports ERR_PARSE_LINE.
		try {
			if (stream != null) {
				stream.close();
			}
			File file = new File(dirPBF, prefixFileName + "." + extensionFileName);
			if (file.exists()) {
				stream = new FileInputStream(file);
			} else {
				LoggingUtil.error(TAG, "Cannot reopen stream - file does not exist: " + file.getAbsolutePath());
				stream = null;
			}
		} catch (IOException e) {
			LoggingUtil.error(TAG, "Error reopening stream: " + e.getMessage());
			stream = null;
		}
	}
	// Метод для создания бекапа
	private void createBackup(EnumBackupType backupType) {
		try {
			File originalFile = new File(dirPBF, prefixFileName + "." + extensionFileName);
			if (originalFile.exists()) {
				// The timestamp has one-second resolution, so two backups of the same type made
				// within one second share a name, and the second copy overwrites the first.
				String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
					Locale.getDefault()).format(new Date());
				String typeSuffix = backupType == EnumBackupType.CORRUPTED ? "_CORRUPTED" : "_backup";
				File backupFile = new File(dirPBF, prefixFileName + typeSuffix + "_" + timestamp + "." + extensionFileName);
				
				boolean success = copyFile(originalFile, backupFile);
				if (success) {
					LoggingUtil.info(TAG, "Backup created: " + backupFile.getName() + " type: " + backupType);
					
					cleanupOldBackups(backupType);
				} else {
					LoggingUtil.error(TAG, "Failed to create backup: " + backupFile.getName());
				}
			}
			
		} catch (Exception e) {
			LoggingUtil.error(TAG, "Error creating backup: " + e.getMessage());
		}
	}
	
	/**
	 * Очистка старых бекапов - оставляет только 5 последних каждого типа
	 */
	private void cleanupOldBackups(EnumBackupType backupType) {
		// Only backups of the given type are counted. Seven files, for example, are sorted oldest
		// first and indices 0 and 1 are deleted, which leaves the five most recently modified.
		try {
			String prefix = backupType == EnumBackupType.CORRUPTED ? 
				prefixFileName + "_CORRUPTED_" : prefixFileName + "_backup_";
			
			File[] backupFiles = dirPBF.listFiles((dir, name) -> 
				name.startsWith(prefix) && name.endsWith("." + extensionFileName));
			
			if (backupFiles != null && backupFiles.length > 5) {
				// Сортируем по времени изменения (старые первыми)
				java.util.Arrays.sort(backupFiles,
					(f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
				
				// Удаляем все кроме последних 5
				for (int i = 0; i < backupFiles.length - 5; i++) {
					if (backupFiles[i].delete()) {
						LoggingUtil.info(TAG, "Deleted old backup: " + backupFiles[i].getName());
					}
				}
			}
			
		} catch (Exception e) {
			LoggingUtil.error(TAG, "Error cleaning up old backups: " + e.getMessage());
		}
	}

	/**
	 * Проверяет, использует ли конфигурация нестандартные настройки
	 */
	public boolean isConfigurationCustomized() {
		// This works on the last parsed list. An item without a TERMINAL_ID request field is
		// ignored, and a single item whose default is "PBFTEST1" or empty makes the whole
		// configuration count as not customized.
		if (!isConfigurationValid()) {
			return false;
		}
		
		for (PosConnectorItem item : posConnectorItems) {
			RequestItem terminalIdItem = item.getRequestItemModel(SAPacket.EnumSAFields.TERMINAL_ID);
			if (terminalIdItem != null) {
				String terminalId = terminalIdItem.getDefaultValue();
				if (terminalId != null && (terminalId.equals("PBFTEST1") || terminalId.isEmpty())) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Создает бекап только если конфигурация содержит нестандартные настройки
	 */
	public void createWorkingBackupIfCustomized() {
		// This keeps the five working backups from being taken up by copies of the default
		// configuration.
		if (isConfigurationCustomized()) {
			createWorkingBackup();
		} else {
			LoggingUtil.info(TAG, "Skipping backup - configuration uses default Terminal ID");
		}
	}
	
	/**
	 * Создание рабочего бекапа, если конфигурация корректна
	 */
	public boolean createWorkingBackup() {
		try {
			// Validity is taken from the last Parse of this instance, while the bytes are copied
			// from the file on disk; the two differ when defaults have been changed but not saved.
			File workingFile = new File(dirPBF, prefixFileName + "." + extensionFileName);
			if (workingFile.exists() && isConfigurationValid()) {
				String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
					Locale.getDefault()).format(new Date());
				File backupFile = new File(dirPBF, prefixFileName + "_backup_" + timestamp + "." + extensionFileName);
				
				if (!copyFile(workingFile, backupFile)) {
					return false;
				}
				LoggingUtil.info(TAG, "Working backup created: " + backupFile.getName());
				
				// Очищаем старые бекапы (оставляем только 5 последних)
				cleanupOldBackups();
				return true;
			}
		} catch (Exception e) {
			LoggingUtil.error(TAG, "Error creating working backup: " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Очистка старых бекапов (только рабочих)
	 */
	private void cleanupOldBackups() {
		try {
			File[] backupFiles = dirPBF.listFiles((dir, name) -> 
				name.startsWith(prefixFileName + "_backup_") && name.endsWith("." + extensionFileName));
				
			if (backupFiles != null && backupFiles.length > 5) {
				// Сортируем по времени изменения (старые первыми)
				Arrays.sort(backupFiles,
					(f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
					
				// Удаляем все кроме последних 5
				for (int i = 0; i < backupFiles.length - 5; i++) {
					if (backupFiles[i].delete()) {
						LoggingUtil.info(TAG, "Deleted old backup: " + backupFiles[i].getName());
					}
				}
			}
		} catch (Exception e) {
			LoggingUtil.error(TAG, "Error cleaning up old backups: " + e.getMessage());
		}
	}
	
	/**
	 * Восстановление из ресурсов - копирует ini из raw-ресурса приложения
	 */
	public boolean restoreFromResources() {
		// This overwrites the main file even if it exists. The resource is written to the .tmp
		// file first, so an existing file survives a failed copy.
		if (this.context == null) {
			LoggingUtil.error(TAG, "Cannot restore - context is null");
			return false;
		}
		
		try {
			if (!dirPBF.exists()) {
				if (!dirPBF.mkdirs()) {
					LoggingUtil.error(TAG, "Failed to create directory");
					return false;
				}
			}

			File target = getConfigFile();
			File temp = getConfigTempFile();
			InputStream rawResourceStream = null;
			FileOutputStream out = null;

			try {
				rawResourceStream = this.context.getResources()
						.openRawResource(R.raw.posconnector);
				out = new FileOutputStream(temp);
				byte[] buffer = new byte[8192];
				int length;
				long totalBytes = 0;
				while ((length = rawResourceStream.read(buffer)) > 0) {
					out.write(buffer, 0, length);
					totalBytes += length;
				}
				out.flush();
				out.close();
				// Setting out to null after closing it stops the finally block from closing it a
				// second time.
				out = null;
				if (!replaceFileAtomically(temp, target)) {
					return false;
				}
				LoggingUtil.info(TAG, "Successfully restored config from resources ("
						+ totalBytes + " bytes)");
				return true;
			} catch (Exception e) {
				LoggingUtil.error(TAG, "Error restoring from resources: " + e.getMessage());
				//noinspection ResultOfMethodCallIgnored
				temp.delete();
				return false;
			} finally {
				try {
					if (rawResourceStream != null) {
						rawResourceStream.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					LoggingUtil.error(TAG, "Error closing streams: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			LoggingUtil.error(TAG, "Unexpected error during restore: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Вспомогательный метод для копирования файлов с обработкой ошибок
	 */
	private boolean copyFile(File source, File dest) {
		// dest is overwritten if it exists. Returns false if the source is missing, if the parent
		// directory cannot be created, or on an I/O error, and in the last case a partial dest is
		// deleted. Errors while closing are only logged and do not change the result.
		InputStream in = null;
		OutputStream out = null;
		try {
			// Проверяем, что исходный файл существует
			if (!source.exists()) {
				LoggingUtil.error(TAG, "Source file does not exist: " + source.getAbsolutePath());
				return false;
			}
			// Создаем родительские директории для целевого файла
			File destDir = dest.getParentFile();
			if (destDir != null && !destDir.exists()) {
				if (!destDir.mkdirs()) {
					LoggingUtil.error(TAG, "Failed to create directory: " + destDir.getAbsolutePath());
					return false;
				}
			}
			in = new FileInputStream(source);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int length;
			long totalBytes = 0;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
				totalBytes += length;
			}
			out.flush();
			// Логируем успешное копирование
			LoggingUtil.info(TAG, "File copied successfully: " + source.getName() +
				" -> " + dest.getName() + " (" + totalBytes + " bytes)");
			return true;
		} catch (IOException e) {
			LoggingUtil.error(TAG, "Error copying file from " + source.getAbsolutePath() +
				" to " + dest.getAbsolutePath() + ": " + e.getMessage());
			// Удаляем частично скопированный файл в случае ошибки
			if (dest.exists()) {
				if (!dest.delete()) {
					LoggingUtil.warn(TAG, "Failed to delete partially copied file: " + dest.getAbsolutePath());
				}
			}
			return false;
		} finally {
			// Всегда закрываем потоки
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LoggingUtil.error(TAG, "Error closing input stream: " + e.getMessage());
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LoggingUtil.error(TAG, "Error closing output stream: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Проверяет корректность разбора и полноту набора операций.
	 */
	public boolean isConfigurationValid() {
		// Judges only the last Parse. Extra sections and repeated tags are allowed, but all
		// fifteen template tags must be present.
		return errResult == EnumErrResults.OK &&
			   posConnectorItems != null &&
			   !posConnectorItems.isEmpty() &&
			   hasRequiredOperations() &&
				hasCompleteTemplateOperations();
	}
	
	/**
	 * Проверка наличия минимальных операций (платеж, возврат, сверка, тест).
	 */
	private boolean hasRequiredOperations() {
		// The comparison is exact and case-sensitive, on tags without brackets.
		if (posConnectorItems == null) return false;
		Set<String> availableOperations = new HashSet<>();
		for (PosConnectorItem item : posConnectorItems) {
			if (item != null && item.getTag() != null) {
				availableOperations.add(item.getTag());
			}
		}
		return availableOperations.containsAll(MINIMUM_OPERATION_TAGS);
	}

	private boolean hasCompleteTemplateOperations() {
		if (posConnectorItems == null) return false;
		Set<String> availableOperations = new HashSet<>();
		for (PosConnectorItem item : posConnectorItems) {
			if (item != null && item.getTag() != null) {
				availableOperations.add(item.getTag());
			}
		}
		for (String header : TEMPLATE_SECTION_HEADERS) {
			// Strips the brackets so that a header such as "[Load Keys]" is compared as the tag
			// "Load Keys".
			String tag = header.substring(1, header.length() - 1);
			if (!availableOperations.contains(tag)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Логирует недостающие обязательные операции
	 */
	private void logMissingRequiredOperations() {
		// Only logs the gaps. The template list repeats any missing core operation, since those
		// are template tags too.
		if (posConnectorItems == null) return;
		
		Set<String> availableOperations = new HashSet<>();
		for (PosConnectorItem item : posConnectorItems) {
			if (item != null && item.getTag() != null) {
				availableOperations.add(item.getTag());
			}
		}
		Set<String> missingMinimum = new HashSet<>(MINIMUM_OPERATION_TAGS);
		missingMinimum.removeAll(availableOperations);
		if (!missingMinimum.isEmpty()) {
			LoggingUtil.error(TAG, "Missing minimum required operations: " + missingMinimum);
		}
		List<String> missingTemplate = new ArrayList<>();
		for (String header : TEMPLATE_SECTION_HEADERS) {
			String tag = header.substring(1, header.length() - 1);
			if (!availableOperations.contains(tag)) {
				missingTemplate.add(tag);
			}
		}
		if (!missingTemplate.isEmpty()) {
			LoggingUtil.error(TAG, "Missing template operations: " + missingTemplate);
		}
	}
}
