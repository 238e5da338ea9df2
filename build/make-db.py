#!/usr/bin/env python3
# Builds src/main/assets/databases/db.sqlite3, the question database QuestionManager reads.
# Run once from the project folder: python3 build/make-db.py (the .sqlite3 is committed).
# Every topic on a wheel gets 10 questions at each game level whose wheel shows it; the question
# types A-K (with their 2/3/4-answer, text/image/audio forms) rotate through the topics so that
# every level has every form. Images are small solid colour PNGs, audio a few silent MP3 frames.
import base64, os, sqlite3, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets', 'databases', 'db.sqlite3')

# Wheel topics per game level, as in SpinFragment.orderArrayToMatchWheel.
WHEELS = [
    ["Things", "Animals", "School", "People", "Food and Drink", "Numbers", "Home", "Free Time", "Colours", "Time", "Lucky Dip"],
    ["Free Time", "Lucky Dip", "Travel", "Numbers", "Time", "People", "Food and Drink", "Home", "Colours", "Health", "Animals", "Technology"],
    ["Free Time", "Time", "Food and Drink", "Environment", "Lucky Dip", "Science", "Animals", "Travel", "People", "Home", "Numbers", "Colours", "Technology"],
]

COLOURS = {"red": (229, 57, 53), "blue": (30, 136, 229), "green": (67, 160, 71), "yellow": (253, 216, 53),
           "black": (33, 33, 33), "white": (250, 250, 250), "orange": (251, 140, 0), "pink": (244, 143, 177),
           "brown": (121, 85, 72), "grey/gray": (158, 158, 158), "purple": (142, 36, 170)}

# Per topic: words as (word, clue) - a word may hold "/"-separated spellings, the first is shown -,
# colour facts as (thing, colour), and sentences for the word-order type.
TOPICS = {
    "Things": (
        [("book", "You read it."), ("pen", "You write with it."), ("bag", "You carry your things in it."),
         ("ball", "It is round and you kick it."), ("key", "You open a door with it."), ("clock", "It tells you the time."),
         ("umbrella", "You use it when it rains."), ("phone", "You call your friends with it.")],
        [("a fire engine", "red"), ("coal", "black"), ("snow", "white")],
        ["This is my new red bag.", "Where is my pen?", "The ball is under the table."]),
    "Animals": (
        [("cat", "It says 'meow'."), ("dog", "It says 'woof'."), ("cow", "It says 'moo' and gives us milk."),
         ("duck", "It can swim and it says 'quack'."), ("fish", "It lives in water and it has no legs."),
         ("horse", "You can ride it on a farm."), ("elephant", "It is very big and has a long nose."),
         ("giraffe", "It has a very long neck.")],
        [("a frog", "green"), ("a polar bear", "white"), ("a crow", "black")],
        ["The cat is sleeping on the sofa.", "I have got a small brown dog.", "Elephants are very big animals."]),
    "School": (
        [("teacher", "This person helps you learn in class."), ("ruler", "You draw straight lines with it."),
         ("rubber/eraser", "You use it to take away pencil marks."), ("pencil", "You write and draw with it."),
         ("desk", "You sit at it in the classroom."), ("board", "The teacher writes on it at the front of the class."),
         ("library", "You borrow books from this room."), ("timetable", "It shows your lessons for every day.")],
        [("chalk", "white"), ("a blackboard", "black"), ("a school bus in the USA", "yellow")],
        ["Open your books, please.", "We have English on Monday.", "My teacher is very kind."]),
    "People": (
        [("mother/mum/mom", "She is your parent. She is a woman."), ("father/dad", "He is your parent. He is a man."),
         ("sister", "She is a girl with the same parents as you."), ("brother", "He is a boy with the same parents as you."),
         ("grandmother/grandma", "She is your mother's mother."), ("doctor", "This person helps you when you are ill."),
         ("friend", "You like to play with this person."), ("baby", "A very young child.")],
        [("a doctor's coat", "white"), ("a fire engine", "red"), ("a London taxi", "black")],
        ["My sister is ten years old.", "He is my best friend.", "Her grandmother lives in London."]),
    "Food and Drink": (
        [("apple", "It is a round fruit. It can be red or green."), ("banana", "It is a long yellow fruit."),
         ("bread", "You make sandwiches with it."), ("milk", "It is a white drink from cows."),
         ("water", "You drink it when you are thirsty."), ("cheese", "It is made from milk. Mice like it!"),
         ("egg", "A hen lays it."), ("orange", "It is a fruit and a colour.")],
        [("a banana", "yellow"), ("a tomato", "red"), ("milk", "white"), ("chocolate", "brown")],
        ["I would like a glass of water.", "We eat lunch at one o'clock.", "She doesn't like cheese."]),
    "Numbers": (
        [("two", "One plus one."), ("five", "The number of fingers on one hand."), ("ten", "Five plus five."),
         ("seven", "The number of days in a week."), ("twelve", "The number of months in a year."),
         ("twenty", "Ten plus ten."), ("hundred", "Ten times ten is one ..."), ("zero", "Nothing. It comes before one.")],
        [("the sky on a sunny day", "blue"), ("grass", "green"), ("snow", "white")],
        ["I am eleven years old.", "There are seven days in a week.", "Three plus four is seven."]),
    "Home": (
        [("kitchen", "You cook food in this room."), ("bedroom", "You sleep in this room."),
         ("bathroom", "You have a shower in this room."), ("sofa", "You sit on it in the living room."),
         ("bed", "You sleep in it."), ("door", "You open it to go into a room."), ("window", "You look out of it."),
         ("garden", "It is outside the house. Flowers grow there.")],
        [("grass in the garden", "green"), ("snow on the roof", "white"), ("the night sky", "black")],
        ["There is a big table in the kitchen.", "My bedroom is upstairs.", "Please close the door."]),
    "Free Time": (
        [("football", "You play it with a ball and two goals."), ("swimming", "You do this in a pool."),
         ("reading", "You do this with a book."), ("painting", "You do this with a brush and colours."),
         ("cinema", "You go here to watch a film."), ("guitar", "A musical instrument with six strings."),
         ("chess", "A game with kings and queens on a board."), ("park", "You play and walk here. It has trees and grass.")],
        [("a football pitch", "green"), ("a tennis ball", "yellow"), ("a basketball", "orange")],
        ["I play football on Saturdays.", "Do you like swimming?", "We went to the cinema yesterday."]),
    "Colours": (
        [("red", "The colour of a strawberry."), ("blue", "The colour of the sky on a sunny day."),
         ("green", "The colour of grass."), ("yellow", "The colour of a lemon."), ("black", "The colour of the night sky."),
         ("white", "The colour of snow."), ("orange", "The colour of a carrot."), ("grey/gray", "The colour of an elephant."),
         ("pink", "The colour of a pig."), ("brown", "The colour of chocolate.")],
        [("a strawberry", "red"), ("a lemon", "yellow"), ("a carrot", "orange"), ("a pig", "pink")],
        ["My favourite colour is blue.", "She has got a pink dress.", "The grass is green."]),
    "Time": (
        [("morning", "The part of the day before twelve o'clock."), ("night", "It is dark and you sleep."),
         ("week", "Seven days."), ("month", "January and May are two of these."), ("year", "Twelve months."),
         ("Monday", "The day after Sunday."), ("Friday", "The day before Saturday."), ("summer", "The hot season of the year."),
         ("winter", "The cold season of the year."), ("minute", "Sixty seconds."), ("hour", "Sixty minutes.")],
        [("the sky at night", "black"), ("the sky on a summer day", "blue"), ("winter snow", "white")],
        ["I get up at seven o'clock.", "What time is it?", "We have a holiday in August."]),
    "Lucky Dip": (
        [("moon", "You can see it in the sky at night."), ("rainbow", "You see it in the sky after rain."),
         ("birthday", "You have a party and a cake on this day."), ("hat", "You wear it on your head."),
         ("shoes", "You wear them on your feet."), ("tree", "It is tall and has leaves."),
         ("sun", "It is hot and gives us light in the day."), ("island", "Land with water all around it.")],
        [("a fire engine", "red"), ("a lemon", "yellow"), ("the sea", "blue")],
        ["Happy birthday to you!", "Look at the big rainbow!", "I like your new hat."]),
    "Travel": (
        [("plane", "It flies in the sky and takes people to other countries."), ("train", "It runs on tracks and stops at stations."),
         ("bus", "A big car for a lot of people. It stops at bus stops."), ("bicycle/bike", "It has two wheels and you ride it."),
         ("ticket", "You buy it before you get on a train."), ("passport", "You need it to go to another country."),
         ("suitcase", "You put your clothes in it when you travel."), ("map", "It shows you where places are."),
         ("airport", "Planes take off and land here."), ("hotel", "You sleep here on holiday.")],
        [("a London bus", "red"), ("a New York taxi", "yellow"), ("the sea", "blue")],
        ["We are going to Spain by plane.", "The train leaves at ten o'clock.", "Don't forget your passport!"]),
    "Health": (
        [("doctor", "You visit this person when you are ill."), ("dentist", "This person looks after your teeth."),
         ("headache", "Your head hurts."), ("toothbrush", "You clean your teeth with it."),
         ("medicine", "You take it to get better."), ("exercise", "Running and swimming are kinds of it. It keeps you fit."),
         ("hospital", "Very ill people stay here."), ("vegetables", "Carrots and peas are these. They are good for you.")],
        [("blood", "red"), ("a doctor's coat", "white"), ("broccoli", "green")],
        ["You should see a doctor.", "I have a bad cold.", "Brush your teeth twice a day."]),
    "Technology": (
        [("computer", "You write emails and play games on it."), ("keyboard", "You type on it."),
         ("mouse", "You click it. It is also a small animal!"), ("screen", "You look at it to see pictures and words."),
         ("password", "A secret word you use to log in."), ("internet", "It connects computers all over the world."),
         ("camera", "You take photos with it."), ("robot", "A machine that can move and do jobs like a person."),
         ("battery", "It gives power to a phone or a toy.")],
        [("a screen that is switched off", "black"), ("the 'go' traffic light", "green"), ("the 'stop' traffic light", "red")],
        ["I use my computer every day.", "Can you send me an email?", "Don't tell anyone your password."]),
    "Environment": (
        [("recycle", "To use old paper, glass or plastic again."), ("pollution", "Dirty air and water."),
         ("forest", "A big area with a lot of trees."), ("ocean", "A very big sea, like the Atlantic."),
         ("rubbish/trash/garbage", "Things you throw away."), ("energy", "The sun and the wind can make it. We need it for light."),
         ("plastic", "Bottles and bags are often made of it."), ("desert", "A very dry place with a lot of sand."),
         ("climate", "The usual weather in a place.")],
        [("a forest", "green"), ("the ocean", "blue"), ("smoke from a factory", "grey/gray")],
        ["We should recycle paper and glass.", "Please turn off the lights.", "The forest is home to many animals."]),
    "Science": (
        [("planet", "Earth and Mars are these."), ("moon", "It goes around the Earth."), ("magnet", "It pulls iron towards it."),
         ("ice", "Water becomes this when it is very cold."), ("steam", "Water becomes this when it is very hot."),
         ("oxygen", "The gas we need to breathe."), ("gravity", "It makes things fall to the ground."),
         ("telescope", "You use it to look at the stars."), ("experiment", "A test scientists do to learn something new.")],
        [("Mars, the red planet", "red"), ("a plant's leaves", "green"), ("the sky on a clear day", "blue")],
        ["Water boils at one hundred degrees.", "The Earth goes around the Sun.", "Plants need water and light."]),
}
TOPIC_IDS = {title: i + 1 for i, title in enumerate(TOPICS)}
ALL_FACTS = [fact for t in TOPICS.values() for fact in t[1]]


def png(rgb, size=16):
    raw = b''.join(b'\x00' + bytes(rgb) * size for _ in range(size))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# Four silent MPEG-2 Layer III frames (8 kbps, 16 kHz, mono): 36 bytes each, all zero after the header.
MP3 = base64.b64encode((b'\xff\xf3\x18\xc0' + b'\x00' * 32) * 4).decode()
AUDIO = 'audio/mp3;' + MP3
IMAGES = {name: 'image/png;' + base64.b64encode(png(rgb)).decode() for name, rgb in COLOURS.items()}

# The question forms, in the order they rotate through the topics of a level.
FORMS = ['A4', 'A2', 'A3', 'Btext', 'Bimg', 'C4', 'C3', 'Dtext', 'Daudio', 'Dimg', 'Etext', 'Eimg',
         'Ftext', 'Fimg', 'G4', 'G2', 'H4', 'H2', 'I4', 'J4', 'J2', 'K']


def shown(word):
    return word.split('/')[0]


def choices(correct, others, n, k):
    """n answers, the correct one at position k % n, empty strings after them; returns (answers, number)."""
    answers = list(others[:n - 1])
    pos = k % n
    answers.insert(pos, correct)
    return answers + [''] * (4 - n), pos + 1


def question(form, title, level, k):
    words, facts, sentences = TOPICS[title]
    j = (k + 3 * level) % len(words)
    word, clue = words[j]
    other_words = [shown(words[(j + d) % len(words)][0]) for d in (1, 2, 3)]
    thing, colour = facts[(k + level) % len(facts)]
    other_colours = [c for c in COLOURS if c != colour]
    other_colours = [other_colours[(k + 3 * d) % len(other_colours)] for d in range(3)]
    n = int(form[-1]) if form[-1].isdigit() else 4
    qtype = form[0]
    text, extra, asset = clue, '', ''
    if form in ('A4', 'A2', 'A3', 'Btext', 'C4', 'C3', 'J4', 'J2'):
        answers, correct = choices(shown(word), other_words, n, k)
        if form == 'Btext':
            extra = 'Choose the right word.'
        if qtype == 'C':
            text, asset = 'Listen. What is it? ' + clue, AUDIO
        if qtype == 'J':
            text, asset = 'Listen. ' + clue, AUDIO
    elif form == 'Bimg':
        text, asset = 'This is the colour of %s. What colour is it?' % thing, IMAGES[colour]
        answers, correct = choices(shown(colour), [shown(c) for c in other_colours], 4, k)
    elif qtype in ('D', 'E'):
        answers, correct = [word if qtype == 'D' else shown(word), '', '', ''], 1
        extra = 'Write the word.' if qtype == 'D' else 'Say the answer.'
        if form == 'Daudio':
            text, asset = 'Listen. ' + clue, AUDIO
        if form in ('Dimg', 'Eimg'):
            text, extra, asset = 'What colour is this?', extra.replace('word', 'colour').replace('answer', 'colour'), IMAGES[colour]
            answers[0] = colour if qtype == 'D' else shown(colour)
    elif qtype == 'F':
        answers, correct = choices(AUDIO, [AUDIO] * 3, 4 if form == 'Ftext' else 3, k)
        text = "Listen and choose: which one says '%s'?" % shown(word)
        if form == 'Fimg':
            text, asset = 'Listen and choose: which one says the colour of the picture?', IMAGES[colour]
    elif qtype in ('G', 'H'):
        answers, correct = choices(IMAGES[colour], [IMAGES[c] for c in other_colours], n, k)
        text = 'Which picture shows the colour of %s?' % thing
        if qtype == 'G':
            text, asset = 'Listen. ' + text, AUDIO
    elif form == 'I4':
        others = [f[0] for f in ALL_FACTS if f[1] != colour]
        others = [others[(k + 7 * d) % len(others)] for d in range(3)]
        answers, correct = choices(thing, others, 4, k)
        text, asset = 'Look at the picture. Which one is this colour?', IMAGES[colour]
    else:  # K
        words_in_order = sentences[(k + level) % len(sentences)].split(' ')
        assert len(words_in_order) <= 9
        answers, correct = ['/'.join(words_in_order), '', '', ''], 1
        text, extra = 'Put the words in order.', 'Tap the words to make a sentence.'
    return qtype, text, extra, asset, answers, correct


def main():
    if os.path.exists(OUT):
        os.remove(OUT)
    db = sqlite3.connect(OUT)
    db.executescript('''
        CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
        INSERT INTO android_metadata VALUES ('en_US');
        CREATE TABLE topic (topic_id INTEGER PRIMARY KEY, title TEXT NOT NULL);
        CREATE TABLE question (question_id INTEGER PRIMARY KEY, qtype TEXT NOT NULL, course TEXT NOT NULL,
            level INTEGER NOT NULL, game_level INTEGER NOT NULL, text TEXT NOT NULL, extra_text TEXT NOT NULL,
            asset TEXT NOT NULL, t2speech TEXT NOT NULL, topic_id INTEGER NOT NULL REFERENCES topic (topic_id),
            is_bonus INTEGER NOT NULL, unit TEXT NOT NULL, csv_row INTEGER NOT NULL,
            answer1 TEXT NOT NULL, answer2 TEXT NOT NULL, answer3 TEXT NOT NULL, answer4 TEXT NOT NULL,
            correct INTEGER NOT NULL);
    ''')
    db.executemany('INSERT INTO topic VALUES (?, ?)', [(i, t) for t, i in TOPIC_IDS.items()])
    row = 0
    for level, wheel in enumerate(WHEELS):
        for t, title in enumerate(wheel):
            for k in range(10):
                row += 1
                qtype, text, extra, asset, answers, correct = question(FORMS[(t * 10 + k) % len(FORMS)], title, level, k)
                db.execute('INSERT INTO question VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)',
                           (row, qtype, 'Big Questions', level + 1, level, text, extra, asset, MP3, TOPIC_IDS[title],
                            0, str(t + 1), row + 1, *answers, correct))
    db.execute('PRAGMA user_version = 5')  # DatabaseHelper's DATABASE_VERSION
    db.commit()
    db.execute('VACUUM')
    db.close()


if __name__ == '__main__':
    main()
