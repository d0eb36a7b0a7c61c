/*
 * Carries the radius and sigma of a sharpen setting as nullable Doubles, which a SizesexParamInfo
 * holds in its sharpen field.
 */
package cn.uc.imagework.client.dto;

public class SharpenInfo {
	private Double radius;
	private Double sigma;

	public SharpenInfo() {
	}

	public SharpenInfo(Double radius, Double sigma) {
		setRadius(radius);
		setSigma(sigma);
	}

	public Double getRadius() {
		return radius;
	}

	public void setRadius(Double radius) {
		this.radius = radius;
	}

	public Double getSigma() {
		return sigma;
	}

	public void setSigma(Double sigma) {
		this.sigma = sigma;
	}

}
