package org.cocos2dx.cpp;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Expansion-file downloader service; supplies the public key, salt and alarm receiver class to
 * DownloaderService.
 */
public class ExpDownloaderService extends DownloaderService {
	
    // You must use the public key belonging to your publisher account
    // The key is stored scrambled: some positions are skipped, '.' stands for '9' and '9' for 'G'.
    @Override
    public String getPublicKey() 
    {
		// The 'U' seed is dropped again by substring(1), so the result holds only converted
		// characters.
		String result = Character.toString( 'U' );
        final String encoded = this.encodedPublicKey();
		Character current = null;

        // skip starts at ceil(sqrt(23)) = 5, so index 5 is dropped. From index 21 skip shrinks 5,
        // 3, 2, 1 and never matches again, so index 5 is the only dropped position.
        for( int index=0, skip=(int) Math.ceil( Math.sqrt( 23 ) ); index < encoded.length(); index++ )
        {
			if( index != skip )
            {
				current = encoded.charAt( index );
				// Each character is checked once, so a '9' made from '.' is not turned into 'G' as
				// well.
				if( current == '.' )
					current = '9';
				else if (current == '9')
                {
					current = 'G';
                }

                result += current;
            }
			if( index > 20 )
				skip -= (int) ( (double) skip / 2.0 );
        }
		return result.substring( 1 );
    }
	
	private String encodedPublicKey() 
	{
		return "MIIBIKjANBgkqhki9.w0BAQEFAAOCAQ8AMIIBCgKCAQEAkfOVp.QO93SCXKkm6c86DkO22K.cJtRp1lnAdZgxKtxSkWESezh7vR72Ne+7qb1nkAekVJZX8h79WiF66XzqMJTp/JJm3wqEOTJux7AudoP4mgCdN9i/W7xNQUYIFLDIAE1RIAAwo62Nmc12udcupinXe3b.3.Tqn3BEwfr2DwJ9NnpH69KDQzb9ru.xMEhB2ByzqQHiKXvqCU0ULkwweHW0kvXkVcvoJ9NjyZUhjiJ81H9K/eFiWe5PmkooveS2bxn5WjU+Yi14yXY0tXZK6q8N2I.ONs/t/40IzBnSNqYVXOKaxhsKSUt+knqXKvKwaMUP+BRAvaiB88FxPqPV1QIDAQAB";
	}

    // Salt for the downloader's obfuscator (placeholder values).
	public static final byte[] SALT = new byte[] 
	{
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0
    };
	/**
	 * Returns the static array itself, so a caller that writes to it changes SALT for all later
	 * uses.
	 */
	@Override
	public byte[] getSALT() { return SALT; }

    // Receiver that restarts the download service when its alarm fires.
	@Override
	public String getAlarmReceiverClassName() {
        return ExpAlarmReceiver.class.getName();
    }
}
