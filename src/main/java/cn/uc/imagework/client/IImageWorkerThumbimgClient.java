package cn.uc.imagework.client;

import cn.uc.imagework.client.dto.ImageItem;
import cn.uc.imagework.client.dto.ImageThumbingResult;
import cn.uc.imagework.client.dto.SizesexParamInfo;
import cn.uc.imagework.client.dto.TextInfo;

import java.util.List;

/**
 * Client for the remote image service. Every operation uploads an image and returns the service's
 * parsed result, or null when the request or parsing fails.
 */
public interface IImageWorkerThumbimgClient {
	
	/**
	 * serviceUrls is a comma-separated list of base URLs; any later call may use any of them.
	 */
	void initService(String serviceUrls);
	/**
	 * 生成某一边或者多边为固定边长的正方形缩略图
	 * 
	 * @param file
	 *            图像的文件流
	 * @param sizes
	 *            一组边长
	 * @param format
	 *            图片类型
	 * @param quality
	 *            生成的图片质量
	 * @return 标准处理结果
	 */
 ImageThumbingResult quadrate(ImageItem file, List<Integer> sizes,String format,Integer quality);
 ImageThumbingResult sizes(ImageItem file, List<String> sizes,String format,Integer quality) ;
 
	
	/**
	 * 等比缩放至指定宽度([[w,[rect_width,rect_height],keepratio]])(不定高度)
	 * 
	 * @param file
	 *            图像的文件流
	 * @param widths
	 *            一组边长
	 * @param format
	 *            图片类型
	 * @param quality
	 *            生成的图片质量
	 * @return 标准处理结果
	 */
 ImageThumbingResult widths(ImageItem file,int height,List<Integer> widths,String format,Integer quality) ;
 /**
	 * 等比缩放至指定高度([[h,[rect_width,rect_height],keepratio]])(不定宽度)
	 * 
	 * @param file
	 *            图像的文件流
	 * @param heights
	 *            一组边长
	 * @param format
	 *            图片类型
	 * @param quality
	 *            生成的图片质量
	 * @return 标准处理结果
	 */
 ImageThumbingResult heights(ImageItem file, List<Integer> heights,int width,String format,Integer quality) ;
 /**
 * 根据传入的size和keepratio(0或者1)列表按后者标记等比或强行缩放
 * @param file
 * @param sizes
 * @param keepRatio 是否保持图片原始宽高比
 * @param format
 * @param quality
 * @return
 */
 ImageThumbingResult sizesex(ImageItem file, List<String> sizes,int keepRatio,String format,Integer quality) ;

 /**
  * Unlike the overload above, each entry carries its own keepratio and optional sharpen settings.
  */
 ImageThumbingResult sizesex(ImageItem file, List<SizesexParamInfo> sizesexParamList,String format,Integer quality) ;
 /**
  * 固定边长的方形背景图
  * @param file
  * @param sizes
  * @param format
  * @param quality
  * @return
  */
 ImageThumbingResult square(ImageItem file, List<Integer> sizes,String format,Integer quality) ;

 ImageThumbingResult withstream(ImageItem file, List<TextInfo> textinfoList,String format,Integer quality);

 ImageThumbingResult watermark(ImageItem file, List<TextInfo> textinfoList,String format,Integer quality);

 /**
  * overlayfile is uploaded as a second image next to file; both margins are passed on as given.
  */
 ImageThumbingResult overlay(ImageItem file, ImageItem overlayfile,String format,Integer quality,Integer rmargin,Integer bmargin) ;
 
 ImageThumbingResult margins(ImageItem file,String format,Integer quality,Integer lmargin,Integer rmargin,Integer tmargin,Integer bmargin) ;
}
