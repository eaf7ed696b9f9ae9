INSERT INTO about(id, item) VALUES(1, 'Mobile Class brings learning to your phone')
INSERT INTO about(id, item) VALUES(2, 'Study questions, a dictionary, meanings of names and career guidance')
INSERT INTO about(id, item) VALUES(3, 'Content is downloaded once and works offline')
