/*
 * Runs the MIDlet lifecycle and serves localized text. startApp builds the ChessCanvas once and
 * shows it, and pauseApp forwards to its hideNotify. getString unpacks a section and a string
 * index, loads that section from "/<langCode>.<section>.lng" on first use and caches it in
 * strings. loadLanguage fills the shared data buffer that readString decodes, then clears it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 应用程序入口类
public class MainMIDlet extends MIDlet
{
	// 调试模式
	public static boolean debug = false;
	public static boolean ready = false;
	public static int count = 0;
	public static int language;
	// 选中棋子的格子，0表示没有
	public static int selectedSquare;
	// 最后一步棋，0表示没有
	public static int lastMove;
	public static boolean gameOver;
	private ChessCanvas screen;
	public static MainMIDlet instance;
	public MainMIDlet()
	{
		instance = this;
	}
	// 开始
	public void startApp()
	{
		// startApp runs again after each pause, so the canvas is built only the first time.
		if(screen == null)
		{
			screen = new ChessCanvas();
		}
		Display.getDisplay(this).setCurrent(screen);
		screen.showNotify();
	}
	// 暂停
	public void pauseApp()
	{
		screen.hideNotify();
	}
	// 结束
	public void destroyApp(boolean unconditional) {}
	// 结束所有程序
	public static void shutdown()
	{
		// notifyDestroyed does not call destroyApp itself, so cleanup is run first.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	// 取字符串，参数的16~23位为段号，低16位为字符串序号
	public final String getString(int string)
	{
		String f = "";
		// For example, 0x00010005 gives section 1 ("MAIN") and string 5.
		int mIndex = string & 0xffff;
		int sIndex = (string >> 16) & 0xff;
		// 如果取字符的参数不合法
		if(strings == null || sIndex < 0 || sIndex >= strings.length)
		{
			return f;
		}
		// 如果没有加载此参数的资源
		if(strings[sIndex] == null)
		{
			// After a load the lookup repeats. A failed load leaves the section null, and a short
			// file leaves it empty, so both yield "".
			loadLanguage(sIndex);
			// 如果加载资源成功，重新取字符
			if(strings[sIndex] != null)
			{
				f = getString(string);
			}
		}
		else
		{
			if(mIndex < 0 || mIndex >= strings[sIndex].length)
			{
				return f;
			}
			if(strings[sIndex][mIndex] == null)
			{
				f = "null";
			}
			else
			{
				f = strings[sIndex][mIndex];
			}
		}
		// Only the first "%" is replaced, with the character name for the current side.
		int pos = f.indexOf("%");
		if(pos != -1)
		{
			StringBuffer p = new StringBuffer();
			p.append(f.substring(0,pos));
			p.append(XiangqiData.characterNames[ChessCanvas.side+1]);
			p.append(f.substring(pos + 1));
			return p.toString();
		}
		return f;
	}
	private String[] sectionNames = {"S", "MAIN"};
	private String[][] strings = new String[sectionNames.length][];
	private String langCode = "EN";
	private String defaultLang = "";
	private byte[] data;
	private byte status = 1;
	// 加载语言文件
	private int loadLanguage(int sIndex)
	{
		InputStream in = null;
		try
		{
			if(langCode == null)
				langCode = defaultLang;
			String url = "/" + langCode + "." + sectionNames[sIndex] + ".lng";
			in = instance.getClass().getResourceAsStream(url);
			if(in == null)
				return -1;
			byte[] buf = new byte[2];
			new DataInputStream(in).readFully(buf);
			// 文件总大小
			int totalSize = (buf[1] & 0xff) << 8 | buf[0] & 0xff;
			totalSize -= 2;// 减去2个字节的文件大小
			if(totalSize >= 0)
			{
				buf = new byte[totalSize];
				// A read may return fewer bytes than asked for, so read until full or at the end.
				int got = 0;
				for(int n; got < totalSize && (n = in.read(buf, got, totalSize - got)) > 0; )
					got += n;
				if(got == totalSize)
				{
					// In the body, byte 0 is the text encoding, bytes 1 and 2 hold the
					// little-endian string count, and from byte 3 there is a table of two-byte
					// little-endian offsets.
					int count = ((buf[2] & 0xff) << 8) | (buf[1] & 0xff);
					data = buf;
					strings[sIndex] = new String[count];
					for(int j = 0; j < count; j++)
					{
						strings[sIndex][j] = readString(j);
						// Only the last section, MAIN, expands "$" placeholders.
						if(sIndex == strings.length - 1)
						{
							StringBuffer str = new StringBuffer();
							// 用本段前面的字符串依次替换"$"占位符
							for(int argIndex = 0,start = 0,pos = 0; ; )
							{
								pos = strings[sIndex][j].indexOf("$", pos);
								if(-1 == pos)
								{
									str.append(strings[sIndex][j]
										.substring(start));
									strings[sIndex][j] = str.toString();
									break;
								}
								// The k-th "$" in a string takes string k of this section, and the
								// character after "$" is skipped; with string 0 "P" and string 1
								// "Q", "A$xB$yC" becomes "APBQC".
								str.append(strings[sIndex][j].substring(start, pos)
									).append(strings[sIndex][argIndex]);
								start = pos + 2;
								pos += 1;
								argIndex += 1;
							}
						}
					}
					return 0;
				}
				strings[sIndex] = new String[0];
			}
			return -1;
		}
		catch(Exception e)
		{
		}
		finally
		{
			try
			{
				in.close();
			}
			catch(Exception e)
			{
			}
			// Clearing the buffer means it is held only while a section is parsed.
			data = null;
		}
		return 0;
	}
	// 读取第i个字符串
	private String readString(int i)
	{
		String str = "";
		if(status == 0)
		{
			return "null_" + 3;
		}
		else
		{
			// String i starts at table entry i and ends at entry i+1, found at body bytes 2i+3 and
			// 2i+5; for i = 0 these are bytes 3-4 and 5-6.
			i++;
			i <<= 1;
			if(i < 0 || i >= data.length)
			{
				return str;
			}
			int e = i + 1;
			// 文本开始位置
			int s = (data[e++] & 0xff) | ((data[e++] & 0xff) << 8);
			// 文本结束位置
			e = (data[e++] & 0xff) | ((data[e] & 0xff) << 8);
			if(s >= data.length)
			{
				return str;
			}
			byte[] b = new byte[e - s];
			// 文本数据数组
			System.arraycopy(data, s, b, 0, b.length);
			switch(data[0])
			{
				// 字节数组，用ASCII码表示
				case 0:
					str = new String(b, 0, b.length).replace('\r', '\n');
					break;
				// 双字节字符，低位在前
				case 1:
					StringBuffer sb = new StringBuffer(b.length / 2);
					for(int q = 0; q < b.length - 1; q += 2)
					{
						// Type 1 pairs bytes, low byte first, into UTF-16 chars; an odd trailing
						// byte is dropped.
						sb.append((char)(((b[q + 1] & 0xff) << 8) | (b[q] & 0xff)));
					}
					str = sb.toString().replace('\r', '\n');
					break;
				// UTF-8编码
				case 2:
					// readUTF expects a two-byte big-endian length before modified UTF-8 data, so
					// one is prepended.
					byte[] afterBytes = new byte[b.length + 2];
					afterBytes[0] = (byte) (b.length >>> 8);
					afterBytes[1] = (byte) b.length;
					System.arraycopy(b, 0, afterBytes, 2, b.length);
					DataInputStream byteIS = new DataInputStream(new ByteArrayInputStream(afterBytes));
					try
					{
						str = byteIS.readUTF().replace('\r', '\n');
					}
					catch(Exception e1)
					{
						return str;
					}
					break;
			}
			return str;
		}
	}
}
