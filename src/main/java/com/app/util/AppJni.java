package com.app.util;

/** 
 * JNI调用类
 */
public class AppJni
{
	/**
	 * A failed load is only printed. The class still loads, and the first native call then throws
	 * UnsatisfiedLinkError.
	 */
	static
	{
		try 
		{ 
			System.loadLibrary("app-jni");
		} 
		catch(UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * ADPCM解码
	 * @param inputBuf 输入数据
	 * @param inputSize 输入数据长度
	 * @param outputBuf 解码后的数据
	 * @return 小于0表示失败
	 */
	public static native int ADPCMDecode(byte []inputBuf,int inputSize, byte[] outputBuf);
	
	/**
	 * ADPCM重置
	 *  @return 小于0表示失败
	 */
	public static native int ADPCMReset();
	
	/**
	 * ADPCM编码
	 * @param inputBuf 输入数据
	 * @param inputSize 输入数据长度
	 * @param outputBuf 编码后的的数据
	 * @return 小于0表示失败
	 */
	public static native int ADPCMEncode(byte []inputBuf,int inputSize, byte[] outputBuf);

	/**
	 * H264硬解初始化
	 * @param camera_channel 通道
	 * @return 解码句柄
	 */
	public static native int InitDecoder(final int camera_channel);

	/**
	 * H264硬解反初始化
	 * @param outputHandle InitDecoder的返回值
	 */
	public static native int UninitDecoder(int outputHandle);
	
	/**
	 * H264硬解源数据
	 * @param inputBufSrc  H264源数据，需要解码
	 * @param inputSizeSrc inputBufSrc的长度
	 * @param outInfo 输出信息
	 * @param outputBufDsc 解码数据
	 * @param rgb565 true-输出RGB565颜色空间
	 * @param outputHandle InitDecoder的返回值
	 * @return 小于0表示失败
	 */
	public static native int DecoderNal(byte[]inputBufSrc,int inputSizeSrc,
            						    int []outInfo, byte[] outputBufDsc,
                                        boolean rgb565,int outputHandle);

	/****** G.711 A-law和u-law编解码 *******/
	public static final int AUDIO_G711_ALAW2LINEAR = 0;
	/**
	 * Pass one of these two constants as the mode argument of G711Decode or G711Encode.
	 */
	public  static final int AUDIO_G711_ULAW2LINEAR = 1;
	/**
	 * output_sample is a one-element array so the native side can write the produced sample count
	 * back to the caller.
	 */
	public static native int G711Decode(byte []input_buf,long input_sample,byte []output_buf,long[] output_sample,int mode);
	public static native int G711Encode(byte []input_buf,long input_sample,byte []output_buf,long[] output_sample,int mode);
	
	/**
	 * 设置录像参数
	 * @param filePath 文件保存路径字符串
	 * @param fps 帧率
	 * @param width 宽
	 * @param height 高
	 * @param chan 通道号
	 * @return 输出的文件路径名
	 */
	public static native String InitRecord(String filePath, int fps, int width,
			int height, int chan);

	/**
	 * 处理一帧数据
	 * @param cam 待存入的音视频数据
	 * @param len 音视频数据数据长度
	 * @param type 0视频，1音频
	 * @param chan 通道号
	 */
	public static native String Record(byte[] cam, int len, int type, int chan);
	
	/**
	 * 停止录像
	 */
	public static native String StopRecord();
}
