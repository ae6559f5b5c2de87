package cfca.sadk.lib.crypto.card.c200;

/**
 * CFCA C200登录信息
 *
 */
public final class SM2CardInfo
{
	/**
	 * CFCA C200底层P11库的绝对路径
	 */
    public final String  p11LibPath;
    /**
     * CFCA C200登录密码
     */
    public final String  p11Password;
    /**
     * CFCA C200卡应用类型
     */
    public final  int	 cardType;
    /**
     * CFCA C200卡应用令牌
     */
    public final  int	 cardToken;
    /**
     * CFCA C200卡Session连接数
     */
    public final  int  	 cardSessionNumb;
    /**
     * EC密钥索引起始值
     */
    private int minECCIndex = 51;
    
    /**
     * EC密钥索引结束值
     */
    private int maxECCIndex = 100;
    /**
     * Session超时时间
     */
    public final int cardSessionTimeout;
    
    /**
     * SM2CardInfo
     * @param p11LibPath 密码卡软件绝对路径,如: c:\\a.dll
     * @param p11Password 密码卡密码
     * @param cardType 密码卡类型码
     * @param cardToken 密码卡卡托号
     * @param cardSessionNumb 密码卡SESSION连接个数
     * @param cardSessionTimeout Session超时时间<br><br>
     * <b>注意：</b><br>
     * 1.密码卡SESSION连接个数请根据实际情况而定；<br>
     */
    public SM2CardInfo(String p11LibPath, String p11Password, int cardType, int cardToken, int cardSessionNumb, int cardSessionTimeout)
	{
		// Nothing is validated here. Null paths or passwords and zero or negative counts are kept
		// as given.
		this.p11LibPath = p11LibPath;
		this.p11Password = p11Password;
		this.cardType = cardType;
		this.cardToken = cardToken;
		this.cardSessionNumb = cardSessionNumb;
		this.cardSessionTimeout = cardSessionTimeout;
	}
    
    /**
     * SM2CardInfo
     * @param p11LibPath 密码卡软件绝对路径,如: c:\\a.dll
     * @param p11Password 密码卡密码
     * @param cardType 密码卡类型码
     * @param cardToken 密码卡卡托号
     * @param cardSessionNumb 密码卡SESSION连接个数
     * @param cardSessionTimeout Session超时时间
     * @param minECCIndex EC密钥索引起始值 默认值为51
     * @param maxECCIndex EC密钥索引结束值 默认值为100
     * <br><b>注意：</b><br>
     * 1.密码卡SESSION连接个数请根据实际情况而定；<br>
     */
    public SM2CardInfo(String p11LibPath, String p11Password, int cardType, int cardToken, int cardSessionNumb, int cardSessionTimeout, int minECCIndex, int maxECCIndex)
	{
		// This constructor replaces the 51 and 100 defaults with the caller's index range.
		this.p11LibPath = p11LibPath;
		this.p11Password = p11Password;
		this.cardType = cardType;
		this.cardToken = cardToken;
		this.cardSessionNumb = cardSessionNumb;
		this.cardSessionTimeout = cardSessionTimeout;
		this.minECCIndex = minECCIndex;
		// Values are stored without checking that min is not greater than max, or that either is
		// positive.
		this.maxECCIndex = maxECCIndex;
	}

    /**
     * EC密钥索引起始值
     * @return EC密钥索引起始值
     */
	public int getMinECCIndex() {
		return minECCIndex;
	}

	/**
     * EC密钥索引结束值
     * @return EC密钥索引结束值
     */
	public int getMaxECCIndex() {
		return maxECCIndex;
	}
	
	@Override
	public String toString() {
		// The index range and session timeout do not appear in this text.
		StringBuilder builder = new StringBuilder();
		builder.append("SM2CardInfo [p11LibPath=");
		builder.append(p11LibPath);
		builder.append(", p11Password=");
		// the password is masked so it never reaches logs
		builder.append(p11Password == null ? null : "******");
		// A null password prints as "null" and any other value as "******", so the length is not
		// revealed either.
		builder.append(", cardType=");
		builder.append(cardType);
		builder.append(", cardToken=");
		builder.append(cardToken);
		builder.append(", cardSessionNumb=");
		builder.append(cardSessionNumb);
		builder.append("]");
		return builder.toString();
	}
}
