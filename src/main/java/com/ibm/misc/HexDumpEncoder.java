package com.ibm.misc;

/**
 * Formats bytes as a hex dump: offset, sixteen hex bytes and their printable
 * characters on each line.
 */
public class HexDumpEncoder
{
	public String encodeBuffer(byte[] buffer)
	{
		StringBuilder sb = new StringBuilder();
		for (int offset = 0; offset < buffer.length; offset += 16)
		{
			sb.append(String.format("%04X: ", offset));
			StringBuilder text = new StringBuilder();
			for (int i = offset; i < offset + 16; i++)
			{
				if (i < buffer.length)
				{
					int b = buffer[i] & 0xff;
					sb.append(String.format("%02X ", b));
					text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
				}
				else
				{
					sb.append("   ");
				}
			}
			sb.append(' ').append(text).append('\n');
		}
		return sb.toString();
	}
}
