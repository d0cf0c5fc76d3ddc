package ElnoNia;

/**
 * Bit widths of the IEC 61131-3 elementary types, in the form of the BIT_SIZE slot that
 * RunnableFBDtoVerilog.getDataTypeInfoByTypeNode gives for the same type names.
 */
class IEC_61131_3_STD {

	/**
	 * A tab followed by the range, or a bare tab for BOOL. A name that is no elementary type gives
	 * "".
	 */
	static String getBitSizeByType(String typeName) {
		switch (typeName) {
		case "BOOL":
			return "	";
		case "SINT":
		case "USINT":
		case "STRING":
		case "CHAR":
		case "BYTE":
			return "	[7:0]";
		case "INT":
		case "UINT":
		case "WSTRING":
		case "WCHAR":
		case "WORD":
			return "	[15:0]";
		case "DINT":
		case "UDINT":
		case "REAL":
		case "TIME":
		case "DWORD":
			return "	[31:0]";
		case "LINT":
		case "ULINT":
		case "LREAL":
		case "LTIME":
		case "LDATE_AND_TIME":
		case "LDT":
		case "LDATE":
		case "LTIME_OF_DAY":
		case "LTOD":
		case "LWORD":
			return "	[63:0]";
		case "DATE_AND_TIME":
		case "DT":
		case "DATE":
		case "TIME_OF_DAY":
		case "TOD":
			return "	[?]";
		default:
			return "";
		}
	}
}
