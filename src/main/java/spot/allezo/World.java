package spot.allezo;

public class World {
	
	//Properties
	private String name;			// Name of the World
	private boolean unlock;			// Is the world unlocked
	private boolean ads;			// Display Ads or not
	private int starsReached;		// Stars that the user has in the world
	private int starsTotal;			// Stars total that the world have
	
	//Constructor
	public World(String name, boolean unlock, boolean ads, int starsReached, int starsTotal) {
		super();
		this.name = name;
		this.unlock = unlock;
		this.ads = ads;
		this.starsReached = starsReached;
		this.starsTotal = starsTotal;
	}

	//Getters and Setters
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isUnlock() {
		return unlock;
	}

	public void setUnlock(boolean unlock) {
		this.unlock = unlock;
	}

	public boolean isAds() {
		return ads;
	}

	public void setAds(boolean ads) {
		this.ads = ads;
	}

	public int getStarsReached() {
		return starsReached;
	}

	public void setStarsReached(int starsReached) {
		this.starsReached = starsReached;
	}

	public int getStarsTotal() {
		return starsTotal;
	}

	public void setStarsTotal(int starsTotal) {
		this.starsTotal = starsTotal;
	}

	public boolean isReached() {
		return (this.starsReached == this.starsTotal && this.starsTotal == 36) ? true : false;
	}	
}
